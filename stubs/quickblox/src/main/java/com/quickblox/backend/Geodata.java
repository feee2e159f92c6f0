// Stands in for the QuickBlox geodata API: the in-memory store that com.quickblox.location's queries reach.
package com.quickblox.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quickblox.core.RestMethod;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.helper.Base64Helper;
import com.quickblox.core.helper.StringifyArrayList;
import com.quickblox.core.parser.QBJsonParser;
import com.quickblox.location.model.QBLocation;
import com.quickblox.messages.model.QBEvent;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Geodata {
    private final Map<Integer, QBLocation> store = new LinkedHashMap<>();
    private int seq;

    void clear() {
        store.clear();
        seq = 0;
    }

    /** path is "geodata", "geodata/find" or "geodata/{id}"; answers the JSON body. */
    String handle(RestMethod method, String[] path, Map<String, Object> p, int user) throws QBResponseException {
        if (path.length == 1 && method == RestMethod.POST) return wrap(create(p, user));
        if (path.length == 1 && method == RestMethod.DELETE) {
            long before = System.currentTimeMillis() - (long) (number(p.get("days")) * 86_400_000L);
            store.values().removeIf(l -> l.getUserId() == user && l.getCreatedAt().getTime() < before);
            return "";
        }
        if (path.length == 2 && "find".equals(path[1]) && method == RestMethod.GET) return find(p);
        QBLocation location = path.length == 2 ? store.get(Integer.parseInt(path[1])) : null;
        if (location == null) throw new QBResponseException(404, "Entity you are looking for was not found");
        if (method == RestMethod.GET) return wrap(location);
        if (location.getUserId() != user) throw new QBResponseException(403, "You don't have appropriate permissions");
        if (method == RestMethod.DELETE) {
            store.remove(location.getId());
            return "";
        }
        fill(location, p);
        location.setUpdatedAt(new Date());
        return wrap(location);
    }

    private QBLocation create(Map<String, Object> p, int user) throws QBResponseException {
        if (!p.containsKey("geo_data[latitude]") || !p.containsKey("geo_data[longitude]")) {
            throw new QBResponseException(422, "latitude and longitude can't be blank");
        }
        QBLocation location = new QBLocation(++seq);
        location.setUserId(user);
        fill(location, p);
        location.setCreatedAt(new Date());
        location.setUpdatedAt(location.getCreatedAt());
        if (p.containsKey("geo_data[push_message]")) pushNearby(location, p);
        store.put(location.getId(), location);
        return location;
    }

    private static void fill(QBLocation location, Map<String, Object> p) {
        if (p.containsKey("geo_data[latitude]")) location.setLatitude(number(p.get("geo_data[latitude]")));
        if (p.containsKey("geo_data[longitude]")) location.setLongitude(number(p.get("geo_data[longitude]")));
        if (p.containsKey("geo_data[status]")) location.setStatus(String.valueOf(p.get("geo_data[status]")));
    }

    /** Pushes the message to the other users whose latest point is within the radius (metres). */
    private void pushNearby(QBLocation from, Map<String, Object> p) throws QBResponseException {
        double radius = number(p.get("geo_data[radius]"));
        StringifyArrayList<Integer> near = new StringifyArrayList<>();
        for (QBLocation l : latestPerUser(new ArrayList<>(store.values()))) {
            if (!l.getUserId().equals(from.getUserId()) && distance(from, l.getLatitude(), l.getLongitude()) <= radius) {
                near.add(l.getUserId());
            }
        }
        if (near.isEmpty()) return;
        QBEvent event = new QBEvent();
        event.setUserIds(near);
        event.setMessage(Base64Helper.decode(String.valueOf(p.get("geo_data[push_message]"))));
        QBBackend.get().createEvent(from.getUserId(), event);
    }

    /**
     * Only user.id, status, has_status, last_only, geo_rect, radius, page and per_page are read,
     * so other filters the QuickBlox geodata API takes, such as sort order and creation-time
     * bounds, are ignored here.
     */
    private String find(Map<String, Object> p) {
        List<QBLocation> found = new ArrayList<>(store.values());
        found.sort(Comparator.comparing(QBLocation::getCreatedAt).thenComparing(QBLocation::getId).reversed());
        Object user = p.get("user.id");
        if (user != null) found.removeIf(l -> !String.valueOf(l.getUserId()).equals(String.valueOf(user)));
        Object status = p.get("status");
        if (status != null) found.removeIf(l -> !status.equals(l.getStatus()));
        if (p.containsKey("has_status")) found.removeIf(l -> l.getStatus() == null || l.getStatus().isEmpty());
        if (p.containsKey("last_only")) found = latestPerUser(found);
        if (p.containsKey("geo_rect")) {
            double[] r = numbers(p.get("geo_rect"));
            found.removeIf(l -> l.getLatitude() < r[0] || l.getLongitude() < r[1] || l.getLatitude() > r[2] || l.getLongitude() > r[3]);
        }
        if (p.containsKey("radius")) {
            double[] r = numbers(p.get("radius"));
            QBLocation centre = new QBLocation();
            centre.setLatitude(r[0]);
            centre.setLongitude(r[1]);
            found.removeIf(l -> distance(centre, l.getLatitude(), l.getLongitude()) > r[2] * 1000);
            found.sort(Comparator.comparingDouble(l -> distance(centre, l.getLatitude(), l.getLongitude())));
        }
        int page = (int) number(p.getOrDefault("page", 1));
        int perPage = (int) number(p.getOrDefault("per_page", 10));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * perPage; i >= 0 && i < Math.min(found.size(), page * perPage); i++) {
            items.add(wrapTree(found.get(i)));
        }
        JsonObject body = new JsonObject();
        body.addProperty("current_page", page);
        body.addProperty("per_page", perPage);
        body.addProperty("total_entries", found.size());
        body.add("items", items);
        return body.toString();
    }

    /** Keeps the first point of each user in the list's order (newest first when the list is). */
    private static List<QBLocation> latestPerUser(List<QBLocation> newestFirst) {
        newestFirst.sort(Comparator.comparing(QBLocation::getCreatedAt).thenComparing(QBLocation::getId).reversed());
        Map<Integer, QBLocation> latest = new LinkedHashMap<>();
        for (QBLocation l : newestFirst) latest.putIfAbsent(l.getUserId(), l);
        return new ArrayList<>(latest.values());
    }

    private static String wrap(QBLocation location) {
        return wrapTree(location).toString();
    }

    private static JsonObject wrapTree(QBLocation location) {
        JsonObject wrap = new JsonObject();
        wrap.add("geo_datum", QBJsonParser.GSON.toJsonTree(location));
        return wrap;
    }

    private static double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value));
    }

    private static double[] numbers(Object semicolonSeparated) {
        String[] parts = String.valueOf(semicolonSeparated).split(";");
        double[] values = new double[parts.length];
        for (int i = 0; i < parts.length; i++) values[i] = Double.parseDouble(parts[i]);
        return values;
    }

    /** Great-circle distance in metres. */
    private static double distance(QBLocation a, double latitude, double longitude) {
        double dLat = Math.toRadians(latitude - a.getLatitude());
        double dLng = Math.toRadians(longitude - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }
}
