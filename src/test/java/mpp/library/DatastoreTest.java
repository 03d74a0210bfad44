/*
 * Tests Datastore through a small subclass whose load and save keep the JSON array in a string
 * field, with elements wrapping Extras and keyed by an int id. The test adds, updates and removes
 * by id, sorts by name, then builds a second store from the saved string to show the data survives
 * a save and load. A mixed array checks that a non-object entry is skipped.
 */
package mpp.library;

import static org.junit.Assert.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatastoreTest
{
  private enum Key
  {
    id, name
  }

  /** A caller's store: load and save keep the json in memory. */
  private static class Store extends Datastore<Element, Integer>
  {
    /**
     * JSON array text: load returns it and save overwrites it, so after changes it holds the
     * persisted form.
     */
    private String saved;

    Store(String store, String saved)
    {
      super(store);
      this.saved = saved;
    }

    @Override
    protected Element fromJson(JsonObject data)
    {
      return new Element(this, Extras.fromJson(data));
    }

    @Override
    protected String load(String store)
    {
      return saved;
    }

    @Override
    protected void save(JsonArray array, String store)
    {
      saved = array.toString();
    }

    Element element(int id, String name)
    {
      Extras extras = new Extras();
      extras.set(Key.id, id);
      if (name != null)
      {
        extras.put(Key.name, name);
      }
      return new Element(this, extras);
    }

  }

  private static class Element extends Datastore<Element, Integer>.ExtrasElement
  {
    Element(Store store, Extras extras)
    {
      // ExtrasElement is an inner class, so its constructor needs the enclosing Store instance
      // through the qualified super call.
      store.super(extras);
    }

    @Override
    public Integer getId()
    {
      return getExtras().getInt(Key.id);
    }
  }

  private static String names(Element[] elements)
  {
    StringBuilder names = new StringBuilder();
    for (Element element : elements)
    {
      // A missing name prints as null, giving entries such as 3null.
      names.append(element.getId()).append(element.getExtras().get(Key.name)).append(' ');
    }
    return names.toString().trim();
  }

  @Test
  public void keyedElementsOverLoadAndSave()
  {
    Store store = new Store("datastore-test", "[{\"id\":\"5\",\"name\":\"e\"}]");
    // The id stored as the string "5" is still found by the int key 5.
    assertTrue(store.has(5));
    assertTrue(store.addElement(store.element(2, "b")));
    assertTrue(store.addElement(store.element(1, "c")));
    // Adding id 2 again returns true and replaces b with a.
    assertTrue(store.addElement(store.element(2, "a")));
    // update on an unknown id returns false yet still adds the element, which is why the size is 4
    // (ids 5, 2, 1, 3).
    assertFalse(store.update(store.element(3, null)));
    assertTrue(store.update(store.element(1, "d")));
    assertEquals(4, store.size());
    assertEquals("d", store.get(1).getExtras().get(Key.name));
    assertTrue(store.remove(5));
    assertFalse(store.remove(5));
    assertFalse(store.has(5));
    assertNull(store.get(5));
    // by name; an element without one sorts last
    assertEquals("2a 1d 3null", names(store.getElements(new Element[0], Key.name)));

    // The second store reads the first one's saved JSON, so equal order shows nothing was lost.
    Store loaded = new Store("datastore-test-loaded", store.saved);
    assertEquals("2a 1d 3null", names(loaded.getElements(new Element[0], Key.name)));

    // a non-object entry is skipped and the rest still load
    Store mixed = new Store("datastore-test-mixed", "[{\"id\":\"1\"},42,{\"id\":\"2\"}]");
    assertTrue(mixed.has(1));
    assertTrue(mixed.has(2));
  }
}
