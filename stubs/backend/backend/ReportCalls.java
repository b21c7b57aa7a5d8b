/*
 * Part of the stand-in for the app's server (see Backend): the reseller's reports and lists (commission rewards,
 * e-balance transactions, requests addressed to the reseller and their fulfilment from the reseller's stock,
 * voucher recharges, fingerprint device licences, recent orders), answered from seed-reports.json beside this
 * folder, which is kept in memory and changed by fulfilments while the server runs. Commission rewards, requests
 * and recent orders leave their list out of the answer when none is found, as a server whose list stays null does.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ReportCalls {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final JsonObject data;

    private ReportCalls(JsonObject data) {
        this.data = data;
    }

    static void register(Backend backend) throws IOException {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(backend.home.resolve("seed-reports.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        ReportCalls reports = new ReportCalls(data);
        reports.dateTransactions(LocalDateTime.now());
        backend.on("getCommissionRewards", reports::commissionRewards);
        backend.on("getEbalanceTransactions", reports::ebalanceTransactions);
        backend.on("getETopupRequestsFromReseller", reports::requestsToWarehouse);
        backend.on("getAvailableStockDetailsByReseller", reports::availableStock);
        backend.on("fulfillMainGodownProductRequest", call -> reports.fulfil(backend, call));
        backend.on("getVoucherRechargeReport", reports::voucherRecharges);
        backend.on("getFingerPrintDeviceList", call -> reports.list(reports.sessionReseller(call), "deviceLicenses", "deviceLicenses"));
        backend.on("getRecentOrders", reports::recentOrders);
    }

    /** The seed's data of one reseller id, empty when the seed has none. */
    private JsonObject reseller(String resellerId) {
        JsonObject reseller = resellerId == null ? null : data.getAsJsonObject("resellers").getAsJsonObject(resellerId);
        return reseller == null ? new JsonObject() : reseller;
    }

    private JsonObject sessionReseller(Backend.Call call) {
        JsonElement id = call.user.getAsJsonObject("profile").get("resellerId");
        return reseller(id == null || id.isJsonNull() ? null : id.getAsString());
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> objects = new ArrayList<>();
        if (array != null) for (JsonElement element : array) objects.add(element.getAsJsonObject());
        return objects;
    }

    private static JsonArray array(List<JsonObject> objects) {
        JsonArray array = new JsonArray();
        for (JsonObject object : objects) array.add(object.deepCopy());
        return array;
    }

    private static Comparator<JsonObject> newestFirst(String field) {
        return Comparator.comparing((JsonObject o) -> o.get(field).getAsString()).reversed();
    }

    private JsonObject list(JsonObject reseller, String seedName, String answerName) {
        JsonObject answer = Backend.status("success");
        answer.add(answerName, array(objects(reseller.getAsJsonArray(seedName))));
        return answer;
    }

    /** The seed gives each transaction's age in minutes: date them from now and chain the balances from the opening one. */
    private void dateTransactions(LocalDateTime now) {
        for (Map.Entry<String, JsonElement> entry : data.getAsJsonObject("resellers").entrySet()) {
            JsonObject ebalance = entry.getValue().getAsJsonObject().getAsJsonObject("ebalance");
            if (ebalance == null) continue;
            List<JsonObject> transactions = objects(ebalance.getAsJsonArray("transactions"));
            transactions.sort(Comparator.comparing((JsonObject t) -> t.get("minutesAgo").getAsLong()).reversed());
            double balance = ebalance.get("openingBalance").getAsDouble();
            for (JsonObject transaction : transactions) {
                transaction.addProperty("transactedOn", now.minusMinutes(transaction.remove("minutesAgo").getAsLong()).format(TIME));
                transaction.addProperty("previousBalance", balance);
                balance += transaction.get("transactionAmount").getAsDouble();
                transaction.addProperty("currentBalance", balance);
            }
        }
    }

    private JsonObject commissionRewards(Backend.Call call) {
        String status = call.string("status");
        List<JsonObject> rewards = new ArrayList<>();
        for (JsonObject reward : objects(reseller(call.string("resellerId")).getAsJsonArray("commissionRewards"))) {
            if (reward.get("status").getAsString().equals(status)) rewards.add(reward);
        }
        rewards.sort(newestFirst("requestedOn"));
        JsonObject answer = Backend.status("success");
        if (!rewards.isEmpty()) answer.add("allTransactions", array(rewards));
        return answer;
    }

    /** The transactions whose day lies between fromDate and toDate (both included), newest first, one page of them. */
    private JsonObject ebalanceTransactions(Backend.Call call) {
        LocalDate from, to;
        int page, size;
        try {
            from = LocalDate.parse(call.string("fromDate"));
            to = LocalDate.parse(call.string("toDate"));
            page = Integer.parseInt(call.string("pageNumber"));
            size = Integer.parseInt(call.string("pageSize"));
        } catch (DateTimeParseException | NumberFormatException | NullPointerException e) {
            return Backend.status("Invalid request: " + e.getMessage());
        }
        if (page < 1 || size < 1) return Backend.status("Invalid page");
        JsonObject ebalance = reseller(call.string("resellerId")).getAsJsonObject("ebalance");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject transaction : objects(ebalance == null ? null : ebalance.getAsJsonArray("transactions"))) {
            LocalDate day = LocalDateTime.parse(transaction.get("transactedOn").getAsString(), TIME).toLocalDate();
            if (!day.isBefore(from) && !day.isAfter(to)) found.add(transaction);
        }
        found.sort(newestFirst("transactedOn"));
        int start = Math.min((page - 1) * size, found.size());
        JsonObject answer = Backend.status("success");
        answer.add("eBalanceTransactionVo", array(found.subList(start, Math.min(start + size, found.size()))));
        return answer;
    }

    private synchronized JsonObject requestsToWarehouse(Backend.Call call) {
        List<JsonObject> requests = new ArrayList<>();
        for (JsonObject request : objects(data.getAsJsonArray("productRequests"))) {
            if (request.get("warehouseId").getAsString().equals(call.string("warehouseId"))) requests.add(request);
        }
        requests.sort(newestFirst("requestedOn"));
        JsonObject answer = Backend.status("success");
        if (!requests.isEmpty()) answer.add("walletRequests", array(requests));
        return answer;
    }

    /** For each listing asked for, its bins and lots that still hold stock. */
    private synchronized JsonObject availableStock(Backend.Call call) {
        List<JsonObject> stock = objects(reseller(call.string("resellerId")).getAsJsonArray("stock"));
        JsonArray details = new JsonArray();
        JsonArray listingIds = call.body.getAsJsonArray("productListingIds");
        for (JsonElement listingId : listingIds == null ? new JsonArray() : listingIds) {
            List<JsonObject> lots = new ArrayList<>();
            for (JsonObject lot : stock) {
                if (lot.get("productListingId").getAsLong() == listingId.getAsLong() && lot.get("availableCount").getAsInt() > 0) lots.add(lot);
            }
            JsonObject detail = new JsonObject();
            detail.addProperty("productListingId", listingId.getAsLong());
            detail.add("stockBinLots", array(lots));
            details.add(detail);
        }
        JsonObject answer = Backend.status("success");
        answer.add("stockAvailabilityDetailVos", details);
        return answer;
    }

    private static JsonObject refused(String reason) {
        JsonObject answer = Backend.status("failure");
        answer.addProperty("reason", reason);
        return answer;
    }

    /**
     * Fulfils a pending request addressed to the logged-in reseller: every listing's picked quantities must add up
     * to what was asked for and each must be in stock in its bin and lot. Then they are taken off (the lowest
     * serial numbers first) and the request is marked fulfilled.
     */
    private synchronized JsonObject fulfil(Backend backend, Backend.Call call) {
        String warehouseId = call.user.getAsJsonObject("profile").get("resellerId").getAsString();
        JsonObject request = null;
        for (JsonObject candidate : objects(data.getAsJsonArray("productRequests"))) {
            if (candidate.get("requestId").getAsString().equals(call.string("requestId"))
                    && candidate.get("warehouseId").getAsString().equals(warehouseId)) request = candidate;
        }
        if (request == null) return refused("Request not found");
        if (!"Pending".equals(request.get("requestStatus").getAsString())) return refused("Request already fulfilled");
        Map<Long, Integer> asked = new LinkedHashMap<>();
        for (JsonObject movement : objects(request.getAsJsonArray("movementRequests"))) {
            asked.merge(movement.get("productListingId").getAsLong(), movement.get("inwardQuantity").getAsInt(), Integer::sum);
        }
        List<JsonObject> stock = objects(reseller(warehouseId).getAsJsonArray("stock"));
        Map<Long, Integer> picked = new LinkedHashMap<>();
        Map<JsonObject, Integer> takes = new IdentityHashMap<>();
        for (JsonObject detail : objects(call.body.getAsJsonArray("stockAvailabilityDetailVos"))) {
            long listingId = detail.has("productListingId") ? detail.get("productListingId").getAsLong() : -1;
            for (JsonObject pick : objects(detail.getAsJsonArray("stockBinLots"))) {
                int quantity = pick.has("quantity") ? pick.get("quantity").getAsInt() : 0;
                JsonObject lot = null;
                for (JsonObject candidate : stock) {
                    if (candidate.get("productListingId").getAsLong() == listingId && pick.has("binId") && pick.has("lotId")
                            && candidate.get("binId").getAsLong() == pick.get("binId").getAsLong()
                            && candidate.get("lotId").getAsLong() == pick.get("lotId").getAsLong()) lot = candidate;
                }
                if (lot == null) return refused("No such bin and lot for listing " + listingId);
                int taken = takes.getOrDefault(lot, 0) + quantity;
                if (quantity <= 0 || taken > lot.get("availableCount").getAsInt()) {
                    return refused("Bin " + lot.get("binId") + " lot " + lot.get("lotId") + " holds " + lot.get("availableCount")
                            + ", " + taken + " picked");
                }
                takes.put(lot, taken);
                picked.merge(listingId, quantity, Integer::sum);
            }
        }
        if (!picked.equals(asked)) return refused("Requested " + quantities(asked) + ", picked " + quantities(picked));
        for (Map.Entry<JsonObject, Integer> take : takes.entrySet()) {
            JsonObject lot = take.getKey();
            String first = lot.get("availableStartSerialNumber").getAsString();
            lot.addProperty("availableStartSerialNumber", serialAfter(first, take.getValue()));
            lot.addProperty("availableCount", lot.get("availableCount").getAsInt() - take.getValue());
            backend.log("request " + request.get("requestId") + ": " + take.getValue() + " from bin " + lot.get("binId")
                    + " lot " + lot.get("lotId") + " starting at " + first);
        }
        request.addProperty("requestStatus", "Fulfilled");
        request.addProperty("fulfilledOn", LocalDateTime.now().format(TIME));
        return Backend.status("success");
    }

    private static String quantities(Map<Long, Integer> byListing) {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Long, Integer> entry : byListing.entrySet()) parts.add(entry.getValue() + " of listing " + entry.getKey());
        return parts.isEmpty() ? "nothing" : String.join(", ", parts);
    }

    /** "SIM-8925601000100" advanced by 4 is "SIM-8925601000104". */
    static String serialAfter(String serial, int count) {
        int dash = serial.lastIndexOf('-');
        String digits = serial.substring(dash + 1);
        String next = String.valueOf(Long.parseLong(digits) + count);
        while (next.length() < digits.length()) next = "0" + next;
        return serial.substring(0, dash + 1) + next;
    }

    /** The reseller's bundle recharges grouped by day, newest day first. */
    private JsonObject voucherRecharges(Backend.Call call) {
        List<JsonObject> recharges = objects(reseller(call.string("resellerId")).getAsJsonArray("voucherRecharges"));
        recharges.sort(newestFirst("date"));
        JsonObject byDay = new JsonObject();
        for (JsonObject recharge : recharges) {
            String day = recharge.get("date").getAsString();
            if (!byDay.has(day)) byDay.add(day, new JsonArray());
            byDay.getAsJsonArray(day).add(recharge.deepCopy());
        }
        JsonObject answer = Backend.status("success");
        answer.add("rechargeInfo", byDay);
        return answer;
    }

    private JsonObject recentOrders(Backend.Call call) {
        List<JsonObject> orders = objects(sessionReseller(call).getAsJsonArray("recentOrders"));
        orders.sort(newestFirst("orderDate"));
        JsonObject answer = Backend.status("success");
        if (!orders.isEmpty()) answer.add("recentOrders", array(orders));
        return answer;
    }
}
