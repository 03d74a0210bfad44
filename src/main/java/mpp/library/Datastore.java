package mpp.library;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Datastore of elements persisted as a json array and shared by store name.
 */
public abstract class Datastore<E extends Datastore.IElement<I>, I>
{
  /**
   * Shared by store name across all instances, so every Datastore with the same name works on one
   * Elements object and its lock, and storage is loaded only once per name.
   */
  private static final Map<String, Object> stores = new HashMap<>();
  private static final JsonParser parser = new JsonParser();
  private final String store;
  private Elements elements;

  /**
   * Instantiates a new Datastore.
   *
   * @param store the store
   */
  public Datastore(final String store)
  {
    this.store = store;
  }

  /**
   * Removes only the first element whose is(id) matches and returns whether one was found. It does
   * not save; callers save afterwards under the same lock.
   */
  private boolean doRemove(final I id)
  {
    synchronized (getStore())
    {
      for (E element : getElements())
      {
        if (element.is(id))
        {
          getStore().remove(element);
          return true;
        }
      }
    }

    return false;
  }

  private Elements getStore()
  {
    // The per-instance reference is cached. The lookup and any load run under the stores lock, so
    // two instances with the same name never load separately.
    if (elements == null)
    {
      synchronized (stores)
      {
        if ((elements = (Elements) stores.get(store)) == null)
        {
          elements = new Elements();
          // A null result leaves the store empty.
          String load = load(store);
          if (load != null)
          {
            try
            {
              JsonArray elements = parser.parse(load).getAsJsonArray();
              for (JsonElement element : elements)
              {
                // A bad entry is logged and skipped so the remaining entries still load. A failure
                // while parsing the whole string keeps whatever was added before it.
                try
                {
                  this.elements.add(fromJson(element.getAsJsonObject()));
                }
                catch (Throwable ex)
                {
                  Util.Log.wtf(Util.getLogClass(this), "load of " + element, ex);
                }
              }
            }
            catch (Throwable ex)
            {
              Util.Log.wtf(Util.getLogClass(this), "load from " + load, ex);
            }
          }
        }

        // Always put, even when the entry was already present, so the map and this instance refer
        // to the same object.
        stores.put(store, elements);
      }
    }

    return elements;
  }

  private void saveElements()
  {
    // The array is built and saved under the store lock so no add or remove interleaves with it.
    // An element whose toJson throws is left out of the saved array but stays in memory.
    synchronized (getStore())
    {
      JsonArray array = new JsonArray();
      for (E element : getElements())
      {
        try
        {
          array.add(element.toJson());
        }
        catch (Exception ex)
        {
          Util.Log.wtf(Util.getLogClass(this), "save " + element + " toJson", ex);
        }
      }

      save(array, store);
      // Runs while the store lock is still held.
      onSaved();
    }
  }

  /**
   * Add boolean.
   *
   * @param element the element
   * @return the boolean
   */
  public boolean addElement(final E element)
  {
    synchronized (getStore())
    {
      // Removing any element with the same id first keeps ids unique within the store.
      doRemove(element.getId());
      boolean rc = getStore().add(element);
      saveElements();
      return rc;
    }
  }

  /**
   * Clear.
   */
  public void clear()
  {
    synchronized (getStore())
    {
      getStore().clear();
      saveElements();
    }
  }

  /**
   * Creates an element from a json object.
   *
   * @param data Json data.
   * @return The element.
   */
  protected abstract E fromJson(JsonObject data);

  /**
   * Gets element based on id.
   *
   * @param id the id
   * @return The element whose id matches.
   */
  public E get(final I id)
  {
    for (E element : getElements())
    {
      if (element.is(id))
      {
        return element;
      }
    }

    return null;
  }

  /**
   * Gets all elements.
   *
   * @return the elements
   */
  public List<E> getElements()
  {
    // Callers get a copy, so changing the list does not change the store.
    List<E> list = new ArrayList<>();
    list.addAll(getStore().get());
    return list;
  }

  /**
   * Gets all elements.
   *
   * @param template the template of elements to return
   * @return the elements
   */
  public E[] getElements(final E[] template)
  {
    return getStore().get().toArray(template);
  }

  /**
   * Gets all elements in order with respect to the given sorting.
   *
   * @param template     the template of elements to return
   * @param sortCriteria the enum criteria on which to sort the list
   * @return the elements
   */
  public E[] getElements(final E[] template, final Enum<?> sortCriteria)
  {
    E[] elements = getStore().get().toArray(template);

    // Ordering comes from each element's compare with the given criteria.
    Arrays.sort(elements, (o1, o2) -> o1.compare(o2, sortCriteria));

    return elements;
  }

  /**
   * Checks whether the id is in the store
   *
   * @param id the id
   * @return True if it is, otherwise false
   */
  public boolean has(final I id)
  {
    for (E element : getElements())
    {
      if (element.is(id))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Determines if the id is in an array of ids.
   *
   * @param id    the id to find.
   * @param array the array to search.
   * @return A boolean whether the id exists in the array.
   */
  protected boolean hasId(final I id, final I[] array)
  {
    for (I element : array)
    {
      if (element.equals(id))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * On load, load the given store
   *
   * @param store the store to load
   * @return String load
   */
  protected abstract String load(String store);

  /**
   * On saved.
   */
  public void onSaved()
  {
  }

  /**
   * Force reload.
   */
  public void reload()
  {
    // Only drops this instance's reference. The next getStore takes the shared Elements from
    // stores when an entry exists, so load runs again only when there is no entry for this name.
    elements = null;
  }

  /**
   * Remove based on id boolean.
   *
   * @param id the id
   * @return the boolean
   */
  public boolean remove(I id)
  {
    synchronized (getStore())
    {
      // Saves even when nothing was removed.
      boolean rc = doRemove(id);
      saveElements();
      return rc;
    }
  }

  /**
   * Remove boolean.
   *
   * @param element the element
   * @return the boolean
   */
  public boolean remove(final E element)
  {
    return remove(element.getId());
  }

  /**
   * Save an Json array to the store.
   *
   * @param array Json array.
   * @param store the store.
   */
  protected abstract void save(JsonArray array, String store);

  /**
   * Elements size int.
   *
   * @return the int
   */
  public int size()
  {
    return getStore().size();
  }

  /**
   * Update boolean.
   *
   * @param e the element to update
   * @return the boolean
   */
  public boolean update(E e)
  {
    synchronized (getStore())
    {
      // Returns whether an element with this id existed. The new element is added either way.
      boolean rc = doRemove(e.getId());
      getStore().add(e);
      saveElements();
      return rc;
    }
  }

  private class Elements
  {
    /**
     * Copy-on-write lets callers iterate a snapshot while other threads add or remove.
     */
    private List<E> elements = new CopyOnWriteArrayList<E>();

    public synchronized boolean add(final E e)
    {
      return elements.add(e);
    }

    public void clear()
    {
      elements.clear();
    }

    public List<E> get()
    {
      return elements;
    }

    public synchronized boolean remove(final E e)
    {
      return elements.remove(e);
    }

    public int size()
    {
      return elements.size();
    }
  }

  /**
   * Interface that all elements must implement.
   *
   * @param <I> Id type (e.g. integer, string)
   */
  public interface IElement<I>
  {
    /**
     * Compares two elements in an abstract way. Implemented by child classes and receives delegation
     *
     * @param element      the elements to compare with this one
     * @param sortCriteria the criteria on which to compare the elements
     * @return the integer value of the comparison
     */
    int compare(IElement<I> element, Enum<?> sortCriteria);

    /**
     * Gets identifier.
     *
     * @return the identifier
     */
    I getId();

    /**
     * Is boolean.
     *
     * @param id the id
     * @return the boolean
     */
    boolean is(I id);

    /**
     * To json json element.
     *
     * @return the json element
     */
    JsonElement toJson();
  }

  /**
   * Base class used to represent elements backed by extras
   */
  public abstract class ExtrasElement implements IElement<I>
  {
    private final Extras extras;

    /**
     * Instantiates a new Extras element.
     *
     * @param extras the extras
     */
    public ExtrasElement(Extras extras)
    {
      this.extras = extras;
    }

    @Override
    public int compare(IElement<I> element, Enum<?> sortCriteria)
    {
      if (element instanceof Datastore.ExtrasElement)
      {
        // Elements with no value for the criteria sort after those that have one. Two missing
        // values compare equal.
        String lhs = getExtras().get(sortCriteria);
        String rhs = ((ExtrasElement) element).getExtras().get(sortCriteria);
        if (lhs == null)
        {
          return rhs == null ? 0 : 1;
        }
        else if (rhs == null)
        {
          return -1;
        }
        else
        {
          return lhs.toString().compareTo(rhs.toString());
        }
      }

      // A non-ExtrasElement always sorts after this one.
      return -1;
    }

    /**
     * Gets extras.
     *
     * @return the extras
     */
    public final Extras getExtras()
    {
      return extras;
    }

    @Override
    public abstract I getId();

    @Override
    public final boolean is(I id)
    {
      // Requires getId() to be non-null.
      return getId().equals(id);
    }

    @Override
    public final JsonObject toJson()
    {
      return extras.toJsonObject();
    }

    @Override
    public String toString()
    {
      return extras.toString();
    }
  }
}
