/*
 * The /arm/ calls of the server stand-in (see ServerStandIn): each reply is computed from the posted
 * fields and the data held, in the shape the app reads. Keys starting with "_" are the server's own
 * (superior, token digest, device, allocation...) and never leave it. Every changed row gets the next
 * SyncKey, so a device gets it by the max sync keys it posts.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Serves the /arm/ calls of the in-memory server. It works straight on the db object held by
 * ServerStandIn, so every change is seen by the next request and by apply. call picks a handler by
 * name, reads the posted fields, changes the tables in place and returns a success/message object.
 * Each changed row goes through stamp, which draws the next value of the shared SyncKey counter.
 * sync then returns only rows above the keys the device posts, with "_" keys removed by pub.
 * Posted cabinet rows are stored per owner and id, then copied up the superior chain by deliver or
 * back to the requester by decide.
 */
class Arm {
  private static final String[] MASTERS = {"TransactionMasters", "Parameters", "Calendars", "SA_Provinces", "SA_Regencies", "SA_Districts"};
  private static final String[] MASTER_KEYS = {"transaction_master", "parameter", "calendar", "sa_provinces", "sa_regencies", "sa_districts"};
  private static final String[][] OWNER = {{"employee_code", "EmployeeCode"}, {"first_name", "FirstName"}, {"middle_name", "MiddleName"},
      {"last_name", "LastName"}, {"birth_date", "BirthDate"}, {"hire_date", "HireDate"}, {"terminate_date", "TerminateDate"},
      {"gender", "Gender"}, {"job_desc", "JobDescr"}, {"unit_desc", "UnitDescr"}, {"profile_picture_url", "_Picture"},
      {"sign_up_date", "_SignUpDate"}, {"reg_id", "_RegID"}};
  private final JsonObject db;
  private final Set<String> newsRead = new HashSet<>();

  Arm(ServerStandIn server) {
    db = server.db;
  }

  /** One /arm/ call; null for a name it does not serve (answered 404). */
  JsonObject call(String name, Map<String, String> f) {
    JsonObject e = employee(f.get("employee_code"));
    switch (name) {
      case "checkemployee":
        return checkEmployee(e, f);
      case "updateemployee":
        return e == null ? unknown() : set(e, "_Picture", f.get("profile_picture_url"), "profile picture updated");
      case "updateregid":
        return e == null ? unknown() : set(e, "_RegID", f.get("reg_id"), "registration id updated");
      case "updatetokenchallenge":
        return e == null ? unknown() : set(e, "_Token", f.get("token_challenge"), "token challenge updated");
      case "terminateemployee":
        if (e == null) return unknown();
        e.addProperty("TerminateDate", f.get("terminate_date"));
        stamp(e, "SERVER");
        return ok("employee terminated from " + f.get("terminate_date"));
      case "fl_addstore":
        return addStore(obj(f.get("store_data")));
      case "fl_addfrontliner":
        return addFrontliner(obj(f.get("frontliner_data")));
      case "calibratestore":
        JsonObject st = find(t("Stores"), "ID", f.get("store_id"));
        if (st == null) return fail("1141|unknown store");
        st.addProperty("GPSLatitude", Double.parseDouble(f.get("latitude")));
        st.addProperty("GPSLongitude", Double.parseDouble(f.get("longitude")));
        if (f.containsKey("radius")) st.addProperty("Radius", Integer.parseInt(f.get("radius")));
        stamp(st, "SERVER");
        return ok("store calibrated");
      case "assignstore":
        return e == null ? unknown() : assignStores(e, f);
      case "sa_checkdevices":
        return checkDevices(f.get("devices"));
      case "get_posm_branding_item":
        JsonArray items = new JsonArray();
        for (JsonElement x : t("POSMBrandingItems")) {
          JsonObject alloc = x.getAsJsonObject().getAsJsonObject("_Allocation");
          if (str(x, "ItemType").equals(f.get("item_type")) && alloc.has(f.get("unit_id"))) {
            JsonObject item = pub(x);
            item.add("ItemAllocatedCount", alloc.get(f.get("unit_id")));
            items.add(item);
          }
        }
        JsonObject r = ok(items.size() + " items");
        r.add("POSMBrandingItems", items);
        return r;
      case "synccabinet":
        return sync(e, f);
      default:
        return null;
    }
  }

  private JsonObject checkEmployee(JsonObject e, Map<String, String> f) {
    if (e == null || str(e, "_Token").isEmpty() || !str(e, "_Token").equalsIgnoreCase(f.get("token_challenge"))) {
      return fail("1121|invalid token challenge");
    }
    if (terminated(e)) return fail("1122|employee terminated");
    String serial = f.getOrDefault("serial_number", "");
    if (!str(e, "_Serial").isEmpty() && !str(e, "_Serial").equals(serial)) return fail("1123|employee already signed up on another device");
    e.addProperty("_Serial", serial);
    e.addProperty("_IMEI1", f.get("imei_1"));
    e.addProperty("_IMEI2", f.get("imei_2"));
    e.addProperty("_SignUpDate", now());
    JsonObject o = new JsonObject();
    for (String[] m : OWNER) o.addProperty(m[0], str(e, m[1]));
    o.add("job_id", e.get("JobID"));
    o.add("unit_id", e.get("UnitID"));
    o.add("area_id", e.get("AreaID"));
    JsonArray list = new JsonArray();
    list.add(o);
    JsonObject r = ok("employee signed up");
    r.add("employee", list);
    return r;
  }

  private JsonObject addStore(JsonObject d) {
    int id = 0;
    for (JsonElement x : t("Stores")) id = Math.max(id, x.getAsJsonObject().get("ID").getAsInt());
    JsonObject st = new JsonObject();
    // The new ID is one above the largest existing ID; with an empty Stores table the first store
    // gets 1.
    st.addProperty("ID", ++id);
    for (String k : new String[] {"StoreName", "Address", "PhoneNumber", "OwnerName", "Province", "City"}) st.addProperty(k, str(d, k));
    st.addProperty("Category", "");
    st.addProperty("GPSLatitude", 0d);
    st.addProperty("GPSLongitude", 0d);
    st.addProperty("Radius", 100);
    st.addProperty("OnDuty", "09:00");
    st.addProperty("OffDuty", "21:00");
    t("Stores").add(stamp(st, str(d, "EmployeeCode")));
    JsonObject siu = new JsonObject();
    siu.addProperty("StoreID", id);
    siu.addProperty("UnitID", Long.parseLong(str(d, "UnitID")));
    t("StoreInUnits").add(stamp(siu, str(d, "EmployeeCode")));
    return ok("store " + id + " added");
  }

  /** A frontliner under the posting employee; no token until a superior sets one (updatetokenchallenge). */
  private JsonObject addFrontliner(JsonObject d) {
    JsonObject boss = employee(str(d, "EmployeeCode"));
    if (boss == null) return unknown();
    // Codes start from the current employee count, zero-padded to four digits, so 12 employees
    // give FL0012; n then steps past any code already taken.
    int n = t("Employees").size();
    while (employee(String.format("FL%04d", n)) != null) n++;
    String[] name = str(d, "Name").trim().split(" ", 2);
    JsonObject fl = new JsonObject();
    fl.addProperty("EmployeeCode", String.format("FL%04d", n));
    fl.addProperty("FirstName", name[0]);
    fl.addProperty("MiddleName", "");
    fl.addProperty("LastName", name.length > 1 ? name[1] : "");
    fl.addProperty("BirthDate", str(d, "BirthDate"));
    fl.addProperty("HireDate", now().substring(0, 10));
    fl.addProperty("TerminateDate", "1970-01-01");
    fl.addProperty("Gender", str(d, "Gender"));
    fl.add("AreaID", boss.get("AreaID"));
    fl.addProperty("UnitID", Integer.parseInt(str(d, "UnitID")));
    fl.addProperty("UnitDescr", str(d, "UnitDescription"));
    // JobID 7 and "Frontliner" are fixed here rather than taken from the posted data.
    fl.addProperty("JobID", 7);
    fl.addProperty("JobDescr", "Frontliner");
    fl.addProperty("_Superior", str(boss, "EmployeeCode"));
    fl.addProperty("_Token", "");
    fl.addProperty("_MasterKey", 1);
    for (String k : new String[] {"NIK", "Address", "PhoneNumber"}) fl.addProperty("_" + k, str(d, k));
    t("Employees").add(stamp(fl, str(boss, "EmployeeCode")));
    return ok("frontliner " + str(fl, "EmployeeCode") + " added");
  }

  private JsonObject assignStores(JsonObject e, Map<String, String> f) {
    int n = 0;
    for (JsonElement x : JsonParser.parseString(f.get("stores")).getAsJsonArray()) {
      String store = str(x, "store_id");
      if (find(t("Stores"), "ID", store) == null) continue;
      JsonObject row = null;
      for (JsonElement y : t("EmployeeInStores")) {
        if (str(y, "EmployeeCode").equals(str(e, "EmployeeCode")) && str(y, "StoreID").equals(store)) row = y.getAsJsonObject();
      }
      if (row == null) {
        t("EmployeeInStores").add(row = new JsonObject());
        row.addProperty("EmployeeCode", str(e, "EmployeeCode"));
        row.addProperty("StoreID", Integer.parseInt(store));
      }
      // the app's Gson date format (CustomHelper): local time with a literal Z; the window ends with the day
      row.addProperty("FromDate", f.get("from_date").trim().substring(0, 10) + "T00:00:00.000Z");
      row.addProperty("ToDate", f.get("to_date").trim().substring(0, 10) + "T23:59:59.000Z");
      row.addProperty("RecordStatus", "N");
      stamp(row, "SERVER");
      n++;
    }
    return ok(n + " stores assigned");
  }

  private JsonObject checkDevices(String devices) {
    JsonArray out = new JsonArray();
    for (JsonElement x : JsonParser.parseString(devices).getAsJsonArray()) {
      String sn = str(x, "serial_number"), imei1 = str(x, "imei_1"), imei2 = str(x, "imei_2");
      JsonObject d = null;
      for (JsonElement y : t("Devices")) {
        if (!sn.isEmpty() && sn.equals(str(y, "SerialNumber")) || !imei1.isEmpty() && imei1.equals(str(y, "IMEI_1"))) d = y.getAsJsonObject();
      }
      if (d == null) {
        d = new JsonObject();
        for (String[] k : new String[][] {{"TypeCode", ""}, {"TypeDescription", ""}, {"SerialNumber", sn}, {"IMEI_1", imei1},
            {"IMEI_2", imei2}, {"Status", ""}}) d.addProperty(k[0], k[1]);
      }
      out.add(d.deepCopy());
    }
    JsonObject r = ok(out.size() + " devices checked");
    r.add("device_result", out);
    return r;
  }

  /** Keeps the device's rows, hands them on, and returns every row and master above the posted sync keys. */
  private JsonObject sync(JsonObject e, Map<String, String> f) {
    if (e == null || !str(e, "_Token").equalsIgnoreCase(f.get("token_challenge"))) return fail("1121|invalid token challenge");
    JsonObject keys = obj(f.get("max_sync_keys"));
    String code = str(e, "EmployeeCode");
    long key = nextKey();
    Set<String> posted = new HashSet<>();
    JsonObject r = ok("synchronized");
    if (terminated(e)) {
      r.addProperty("SyncKey", -4444);
    } else {
      String cabinets = f.get("cabinets");
      for (JsonElement x : cabinets == null || cabinets.isEmpty() ? new JsonArray() : JsonParser.parseString(cabinets).getAsJsonArray()) {
        JsonObject c = x.getAsJsonObject();
        if (!code.equals(str(c, "OwnerID"))) continue;
        posted.add(str(c, "CabinetID"));
        c.addProperty("SyncKey", key);
        c.addProperty("SyncDate", now());
        c.addProperty("UpdatedBy", code);
        c.addProperty("UpdatedAt", now());
        put(c);
        if ("S".equals(str(c, "SyncType"))) deliver(c, e, key);
        else decide(c, e, key);
      }
      r.addProperty("SyncKey", key);
    }
    // Cabinets already posted in this call are left out below, because they were just stored with
    // the new key.
    long sMax = num(keys, "s_max_sync_key"), rMax = num(keys, "r_max_sync_key");
    JsonArray mine = new JsonArray();
    for (JsonElement x : t("Cabinets")) {
      if (code.equals(str(x, "OwnerID")) && !posted.contains(str(x, "CabinetID"))
          && num(x.getAsJsonObject(), "SyncKey") > ("S".equals(str(x, "SyncType")) ? sMax : rMax)) mine.add(x);
    }
    r.addProperty("Cabinets", block("Cabinets", mine));
    // a newer master key of the employee makes the device replace its employees, stores and assignments
    boolean full = num(keys, "data_master_sync_key") < num(e, "_MasterKey");
    Set<String> team = new HashSet<>(), units = units(str(e, "UnitID")), stores = new HashSet<>();
    for (JsonElement x : t("Employees")) if (superiors(str(x, "EmployeeCode")).contains(code)) team.add(str(x, "EmployeeCode"));
    team.add(code);
    for (JsonElement x : t("StoreInUnits")) if (units.contains(str(x, "UnitID"))) stores.add(str(x, "StoreID"));
    r.addProperty("Employees", block("Employees", rows("Employees", full ? 0 : num(keys, "employee_max_sync_key"), x -> team.contains(str(x, "EmployeeCode")))));
    r.addProperty("Stores", block("Stores", rows("Stores", full ? 0 : num(keys, "store_max_sync_key"), x -> stores.contains(str(x, "ID")))));
    r.addProperty("StoreInUnits", block("StoreInUnits", rows("StoreInUnits", full ? 0 : num(keys, "store_in_unit_max_sync_key"), x -> units.contains(str(x, "UnitID")))));
    r.addProperty("EmployeeInStores", block("EmployeeInStores", rows("EmployeeInStores", full ? 0 : num(keys, "employee_in_store_max_sync_key"), x -> code.equals(str(x, "EmployeeCode")))));
    for (int i = 0; i < MASTERS.length; i++) {
      r.addProperty(MASTERS[i], block(MASTERS[i], rows(MASTERS[i], num(keys, MASTER_KEYS[i] + "_max_sync_key"), x -> true)));
    }
    r.addProperty("NewsCount", news(e, false).size());
    r.addProperty("DataMasterSyncKey", num(e, "_MasterKey"));
    r.addProperty("DataMasterEmployeeName", name(e));
    r.add("DataMasterJobID", e.get("JobID"));
    r.addProperty("DataMasterJobDescr", str(e, "JobDescr"));
    r.add("DataMasterUnitID", e.get("UnitID"));
    r.addProperty("DataMasterUnitDescr", str(e, "UnitDescr"));
    return r;
  }

  /**
   * A sent row goes to the sender's superiors as a received row. A request needing approval goes to the
   * first superior as a pending item instead (REQUES as PDGITM, PSMBRD as PDGPBD). Sales and stock move the
   * devices on; a POSM/branding request uses up the unit's allocation.
   */
  private void deliver(JsonObject c, JsonObject sender, long key) {
    String type = str(c, "CabinetType"), code = str(sender, "EmployeeCode");
    JsonObject body = obj(str(c, "Body"));
    if ((type.equals("SALES") || type.equals("STOCK")) && !str(body, "JSONSalesDetail").isEmpty()) {
      for (JsonElement x : JsonParser.parseString(str(body, "JSONSalesDetail")).getAsJsonArray()) {
        JsonObject d = find(t("Devices"), "SerialNumber", str(x, "SerialNumber"));
        if (d != null && (type.equals("SALES") || str(d, "Status").equals("N"))) d.addProperty("Status", type.equals("SALES") ? "S" : "O");
      }
    }
    JsonObject item = type.equals("PSMBRD") ? find(t("POSMBrandingItems"), "ItemCode", str(body, "ItemCode")) : null;
    if (item != null && item.getAsJsonObject("_Allocation").has(str(body, "UnitID"))) {
      JsonObject alloc = item.getAsJsonObject("_Allocation");
      alloc.addProperty(str(body, "UnitID"), Math.max(0, num(alloc, str(body, "UnitID")) - num(body, "ItemCount")));
    }
    boolean approval = num(body, "NeedApproval") == 1 && (type.equals("REQUES") || type.equals("PSMBRD"));
    List<String> chain = superiors(code);
    for (int i = 0; i < chain.size(); i++) {
      if (approval && i == 0) give(chain.get(0), c, type.equals("REQUES") ? "PDGITM" : "PDGPBD", code, str(c, "Header"), key);
      else if (!type.equals("REQUES")) give(chain.get(i), c, type, code, str(c, "Header"), key);
    }
  }

  /**
   * A received pending item sent back with a decision: the requester's own row gets it as a received
   * row from the approver; escalated (E) or half-approved (Z) items also go on to the approver's superior.
   */
  private void decide(JsonObject c, JsonObject actor, long key) {
    String type = str(c, "CabinetType"), status = str(c, "RecordStatus"), origin = str(c, "OriginOwnerID");
    if (!(type.equals("PDGITM") || type.equals("PDGPBD")) || origin.isEmpty() || status.equals("R")) return;
    List<String> up = superiors(str(actor, "EmployeeCode"));
    if ((status.equals("E") || status.equals("Z")) && !up.isEmpty()) give(up.get(0), c, type, origin, str(c, "Header"), key);
    JsonObject sender = new JsonObject();
    sender.addProperty("EmployeeName", name(actor));
    sender.addProperty("JobDesc", str(actor, "JobDescr"));
    sender.addProperty("UnitDesc", str(actor, "UnitDescr"));
    sender.addProperty("ProfilePicture", str(actor, "_Picture"));
    give(origin, c, type.equals("PDGITM") ? "REQUES" : "PSMBRD", str(actor, "EmployeeCode"), ServerStandIn.GSON.toJson(sender), key);
  }

  private void give(String owner, JsonObject src, String type, String origin, String header, long key) {
    JsonObject g = src.deepCopy();
    g.addProperty("OwnerID", owner);
    g.addProperty("CabinetType", type);
    g.addProperty("SyncType", "R");
    g.addProperty("OriginOwnerID", origin);
    g.addProperty("Header", header);
    g.addProperty("SyncKey", key);
    g.addProperty("UpdatedBy", "SERVER");
    put(g);
  }

  /** Stores a cabinet row, replacing the row of the same owner and id. */
  private void put(JsonObject c) {
    JsonArray all = t("Cabinets");
    for (int i = all.size() - 1; i >= 0; i--) {
      if (str(all.get(i), "OwnerID").equals(str(c, "OwnerID")) && str(all.get(i), "CabinetID").equals(str(c, "CabinetID"))) all.remove(i);
    }
    all.add(c);
  }

  /** The dashboard (this month's records of the employee and team, assigned stores) or the news page. */
  String page(boolean isNews, String code) {
    JsonObject e = employee(code);
    StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
        + "content=\"width=device-width\"><title>" + (isNews ? "News" : "Dashboard") + "</title></head><body>");
    if (e == null) {
      h.append("<p>Unknown employee</p>");
    } else if (isNews) {
      h.append("<h2>News</h2>");
      for (JsonObject n : news(e, true)) {
        h.append("<h3>").append(esc(str(n, "Title"))).append("</h3><p><i>").append(str(n, "Date")).append("</i></p><p>")
            .append(esc(str(n, "Text"))).append("</p>");
      }
    } else {
      String month = now().substring(0, 7);
      h.append("<h2>").append(esc(name(e))).append("</h2><p>").append(esc(str(e, "JobDescr"))).append(", ")
          .append(esc(str(e, "UnitDescr"))).append("</p><h3>").append(month).append("</h3><table>");
      for (String type : new String[] {"INBOXS", "SALES", "STOCK", "PSMBRD", "REQUES"}) {
        int own = 0, team = 0;
        for (JsonElement x : t("Cabinets")) {
          if (!str(x, "CabinetType").equals(type) || !str(x, "EventDate").startsWith(month) || !code.equals(str(x, "OwnerID"))) continue;
          if (str(x, "SyncType").equals("S")) own++;
          else team++;
        }
        h.append("<tr><td>").append(type).append("</td><td>").append(own).append("</td><td>").append(team).append("</td></tr>");
      }
      h.append("</table><h3>Stores</h3><ul>");
      for (JsonElement x : t("EmployeeInStores")) {
        JsonObject st = code.equals(str(x, "EmployeeCode")) ? find(t("Stores"), "ID", str(x, "StoreID")) : null;
        if (st != null) h.append("<li>").append(esc(str(st, "StoreName"))).append("</li>");
      }
      h.append("</ul>");
    }
    return h.append("</body></html>").toString();
  }

  /** News for the employee's unit, its parent units and everyone; unread ones only unless being read now. */
  private List<JsonObject> news(JsonObject e, boolean read) {
    Set<String> units = new HashSet<>();
    units.add("0");
    for (JsonObject u = find(t("Units"), "UnitID", str(e, "UnitID")); u != null && units.add(str(u, "UnitID")); ) {
      u = find(t("Units"), "UnitID", str(u, "Parent"));
    }
    List<JsonObject> list = new ArrayList<>();
    for (JsonElement x : t("News")) {
      String id = str(e, "EmployeeCode") + "|" + str(x, "NewsID");
      if (units.contains(str(x, "UnitID")) && (read || !newsRead.contains(id))) list.add(x.getAsJsonObject());
      if (read && units.contains(str(x, "UnitID"))) newsRead.add(id);
    }
    return list;
  }

  private List<String> superiors(String code) {
    List<String> chain = new ArrayList<>();
    // The walk stops after ten superiors, so a loop in the _Superior links cannot run forever.
    for (JsonObject e = employee(code); e != null && !str(e, "_Superior").isEmpty() && chain.size() < 10; e = employee(str(e, "_Superior"))) {
      chain.add(str(e, "_Superior"));
    }
    return chain;
  }

  private Set<String> units(String unit) {
    Set<String> set = new HashSet<>();
    set.add(unit);
    for (int size = 0; size != set.size(); ) {
      size = set.size();
      for (JsonElement x : t("Units")) if (set.contains(str(x, "Parent"))) set.add(str(x, "UnitID"));
    }
    return set;
  }

  private JsonArray rows(String table, long above, Predicate<JsonObject> keep) {
    JsonArray out = new JsonArray();
    for (JsonElement x : t(table)) if (num(x.getAsJsonObject(), "SyncKey") > above && keep.test(x.getAsJsonObject())) out.add(pub(x));
    return out;
  }

  private static String block(String name, JsonArray rows) {
    JsonObject b = new JsonObject();
    b.addProperty("success", 1);
    b.add(name, rows);
    return ServerStandIn.GSON.toJson(b);
  }

  private JsonObject set(JsonObject e, String key, String value, String message) {
    e.addProperty(key, value);
    return ok(message);
  }

  private JsonObject stamp(JsonObject row, String by) {
    if (!row.has("RecordStatus")) row.addProperty("RecordStatus", "N");
    if (!row.has("CreatedBy")) {
      row.addProperty("CreatedBy", by);
      row.addProperty("CreatedAt", now());
    }
    row.addProperty("UpdatedBy", by);
    row.addProperty("UpdatedAt", now());
    row.addProperty("SyncKey", nextKey());
    return row;
  }

  private long nextKey() {
    long key = db.get("SyncKey").getAsLong() + 1;
    db.addProperty("SyncKey", key);
    return key;
  }

  private boolean terminated(JsonObject e) {
    String date = str(e, "TerminateDate");
    // Only the first ten characters are compared as text. A date of today or earlier counts as
    // terminated, while an empty date or the 1970-01-01 placeholder never does.
    return !date.isEmpty() && !date.startsWith("1970-01-01") && date.substring(0, Math.min(10, date.length())).compareTo(now().substring(0, 10)) <= 0;
  }

  private JsonObject employee(String code) {
    return code == null ? null : find(t("Employees"), "EmployeeCode", code);
  }

  private JsonArray t(String name) {
    return db.getAsJsonArray(name);
  }

  private static String name(JsonObject e) {
    return (str(e, "FirstName") + " " + str(e, "MiddleName") + " " + str(e, "LastName")).trim().replaceAll(" +", " ").toUpperCase();
  }

  private static JsonObject pub(JsonElement x) {
    JsonObject o = x.getAsJsonObject().deepCopy();
    for (String k : new ArrayList<>(o.keySet())) if (k.startsWith("_")) o.remove(k);
    return o;
  }

  static JsonObject find(JsonArray rows, String key, String value) {
    for (JsonElement x : rows) if (value != null && value.equals(str(x, key))) return x.getAsJsonObject();
    return null;
  }

  static String str(JsonElement o, String key) {
    JsonElement v = o == null ? null : o.getAsJsonObject().get(key);
    return v == null || v.isJsonNull() ? "" : v.getAsString();
  }

  private static long num(JsonObject o, String key) {
    String v = str(o, key).trim();
    return v.isEmpty() ? 0 : (long) Double.parseDouble(v);
  }

  private static JsonObject obj(String json) {
    return json == null || json.isEmpty() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static String now() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
  }

  private static JsonObject unknown() {
    return fail("1120|unknown employee");
  }

  static JsonObject ok(String message) {
    JsonObject r = new JsonObject();
    r.addProperty("success", 1);
    r.addProperty("message", message);
    return r;
  }

  static JsonObject fail(String message) {
    JsonObject r = ok(message);
    r.addProperty("success", 0);
    return r;
  }
}
