/*
 * Caches zone and partition label text, plus a user map, so labels received as broadcast label
 * events can be stored and later replayed as events. cacheLabel puts label numbers 1–64 into zone
 * slots and 101–108 into partition slots, and getLabelEvents maps the slots back to the same
 * numbers. The getters return the stored arrays themselves, so a caller and the cache see the same
 * array contents.
 */
package mpp.dsc.library;

import java.util.ArrayList;
import java.util.List;

import mpp.dsc.Events;
import mpp.dsc.Status;

public class LabelCache
  {
  private String[] partitionLabels;
  private String[] zoneLabels;
  private Status.UserMap userMap;

  public LabelCache(String[] partitionLabels,String[] zoneLabels,Status.UserMap userMap)
    {
    this.partitionLabels = partitionLabels;
    this.zoneLabels = zoneLabels;
    this.userMap = userMap;
    }

  public boolean cacheLabel(Events.BroadcastLabels labels)
    {
    boolean ok = true;
    int labelNumber = labels.getBroadcastLabelNumber();
    // Example: label 5 goes to zoneLabels[4] and label 103 to partitionLabels[2]; a number outside
    // both ranges, or past the end of its array, stores nothing and returns false.
    if(labelNumber > 0 && labelNumber < 65 && labelNumber - 1 < zoneLabels.length)
      zoneLabels[labelNumber - 1] = labels.getBroadcastLabel();
    else if(labelNumber > 100 && labelNumber < 109 && labelNumber - 101 < partitionLabels.length)
      partitionLabels[labelNumber - 101] = labels.getBroadcastLabel();
    else ok = false;
    return ok;
    }

  public Events.Event[] getLabelEvents()
    {
    List<Events.Event> result = new ArrayList<Events.Event>();
    // Null slots are labels never received; they produce no event.
    for(int z=0; z < zoneLabels.length; z++)
      if(zoneLabels[z] != null)
        result.add(Events.BroadcastLabels.createInstance(z+1, zoneLabels[z]));
    for(int p=0; p < partitionLabels.length; p++)
      if(partitionLabels[p] != null)
        result.add(Events.BroadcastLabels.createInstance(p+101, partitionLabels[p]));
    return result.toArray(new Events.Event[result.size()]);
    }

  public String[] getPartitionLabels()
    {
    return partitionLabels;
    }

  public Status.UserMap getUserMap()
    {
    return userMap;
    }

  public String getZoneLabel(int zone)
    {
    // A zone past the end of the array gets generated text such as "Zone 70"; a slot inside the
    // array that was never filled returns null, not the generated text.
    return zone - 1 < zoneLabels.length ? zoneLabels[zone-1] : "Zone "+zone;
    }

  public String[] getZoneLabels()
    {
    return zoneLabels;
    }
  }
