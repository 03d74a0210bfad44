/*
 * Holds a registered client's id, key, name and registration time, and converts it to and from
 * JSON objects keyed by the Data enum names. Definitions is a list of these, kept unique by id and
 * serialised as a JSON array. Parsing a null string yields an empty list.
 */
package mpp.dsc.library;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import mpp.library.Util;

public class ClientDefinition {
    public enum Data {
        ID,
        KEY,
        NAME,
        REGISTERED,
        REGISTERED_CLIENTS,
        LEGACY_CONVERTED
    }

    /**
     * Ids stay unique only while clients enter through addClient or fromJson.
     */
    public static class Definitions {
        private ArrayList<ClientDefinition> clients;

        public Definitions() {
            clients = new ArrayList<>();
        }

        public static Definitions fromJson(String json) {
            Definitions ret = new Definitions();
            if (json == null) return ret;

            // Expects a JSON array whose items are objects, each carrying the ID, KEY, NAME and
            // REGISTERED properties.
            JsonArray clientsList = new JsonParser().parse(json).getAsJsonArray();
            for (int m = 0; m < clientsList.size(); m++)
                ret.addClient(ClientDefinition.fromJson((JsonObject) clientsList.get(m)));

            return ret;
        }

        public void addClient(ClientDefinition clientDefinition) {
            // A client with an existing id replaces the old entry. The new entry goes to the end
            // of the list, not into the old position.
            ClientDefinition cd = getClient(clientDefinition.getId());
            if (cd != null) clients.remove(cd);

            clients.add(clientDefinition);
        }

        /**
         * The index is a list position, not an id, and it changes when clients are removed or
         * replaced.
         */
        public ClientDefinition getClient(int index) {
            return clients.get(index);
        }

        public ClientDefinition getClient(String id) {
            for (ClientDefinition clientDefinition : clients) {
                if (clientDefinition.id.equals(id)) return clientDefinition;
            }

            return null;
        }

        public ClientDefinition[] getClients() {
            return clients.toArray(new ClientDefinition[0]);
        }

        /**
         * Removes only the first match, which with unique ids is the only one. Returns false when
         * the id is absent.
         */
        public boolean removeClient(String id) {
            for (ClientDefinition clientDefinition : clients) {
                if (clientDefinition.id.equals(id))
                    return clients.remove(clientDefinition);
            }

            return false;
        }

        public int size() {
            return clients.size();
        }

        public JsonArray toJson() {
            JsonArray clientsJson = new JsonArray();
            for (ClientDefinition clientDefinition : clients)
                clientsJson.add(clientDefinition.toJson());

            return clientsJson;
        }
    }

    private String id;
    private String key;
    private String name;

    private long registered;

    public ClientDefinition(String id, String key, String name) {
        this.id = id;
        this.key = key;
        this.name = name;
        // Registration time is milliseconds since the epoch at construction. The other constructor
        // restores a stored time instead.
        registered = System.currentTimeMillis();
    }

    public ClientDefinition(String id, String key, String name, long registered) {
        this.id = id;
        this.key = key;
        this.name = name;
        this.registered = registered;
    }

    private static ClientDefinition fromJson(JsonObject clientJson) {
        return new ClientDefinition(
                clientJson.get(    Data.ID.name()).getAsString(),
                clientJson.get(   Data.KEY.name()).getAsString(),
                clientJson.get(  Data.NAME.name()).getAsString(),
                clientJson.get(Data.REGISTERED.name()).getAsLong()
        );
    }

    /**
     * Writes the same four keys that fromJson reads back.
     */
    private JsonObject toJson() {
        JsonObject clientJson = new JsonObject();
        clientJson.addProperty(    Data.ID.name(),        id);
        clientJson.addProperty(   Data.KEY.name(),       key);
        clientJson.addProperty(  Data.NAME.name(),      name);
        clientJson.addProperty(Data.REGISTERED.name(), registered);

        return clientJson;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public long getRegistered() {
        return registered;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // The id is shown only when it differs from the name. For example, name "Tablet" and id
        // "abc1" give "Tablet - abc1 - " followed by the formatted registration time.
        return name + (name.equals(id) ? "" : " - " + id) + " - " + Util.formatDateTime(registered);
    }
}
