/*
 * Part of the stand-in for the app's server (see Backend): account search, the mobile money details of an
 * existing customer, the commission wallet and its transfer to the e-balance, and the change of a user's primary
 * number. Accounts, occupations and commission wallets come from seed-accounts.json beside this folder and join
 * the store's data.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

class AccountCalls {

    static final String MOBILE_MONEY_AGENT = "Mobile Money Agent";
    /** The identities whose holders give a parish and village. */
    static final List<String> ADDRESS_IDENTITIES = Arrays.asList("Ugandan NationalID", "Refugee");

    static void register(Backend backend) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(backend.home.resolve("seed-accounts.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        Store store = backend.store;
        synchronized (store) {
            for (String name : seed.keySet()) store.data.add(name, seed.get(name));
        }
        JsonArray accounts = seed.getAsJsonArray("accounts");
        JsonArray occupations = seed.getAsJsonArray("occupations");
        JsonObject wallets = seed.getAsJsonObject("commissionWallets");

        backend.on("getAccountDetailsBySearch", call -> {
            String filterType = call.string("filterType");
            String value = decode(call.string("filterValue"));
            String role = call.string("roleName");
            boolean mobileMoneyAgents = call.body.has("isMobileMoneyAgent") && call.body.get("isMobileMoneyAgent").getAsBoolean();
            if (value == null || value.trim().isEmpty()) return Backend.status("Please enter search text");
            value = value.trim();
            if (filterType == null || !Arrays.asList("username", "fullname", "surname", "msisdn", "docid").contains(filterType)) {
                return Backend.status("Unknown filter type " + filterType);
            }
            JsonArray found = new JsonArray();
            for (JsonElement element : accounts) {
                JsonObject account = element.getAsJsonObject();
                JsonObject info = account.getAsJsonObject("userInfo");
                if (role == null || !role.equalsIgnoreCase(account.get("roleName").getAsString())) continue;
                if (mobileMoneyAgents && !MOBILE_MONEY_AGENT.equals(string(info, "userGroup"))) continue;
                if (matches(account, info, filterType, value)) {
                    JsonObject row = new JsonObject();
                    row.add("userInfo", info);
                    found.add(row);
                }
            }
            JsonObject answer = Backend.status("success");
            answer.add("accountList", found);
            return answer;
        });

        backend.on("getOccupation", call -> {
            JsonObject answer = Backend.status("success");
            answer.add("natureOfBussinessTypes", occupations);
            return answer;
        });

        backend.on("postMMExistingUserData", call -> {
            JsonObject user = call.string("userName") != null ? store.user(call.string("userName"))
                    : call.string("servedMsisdn") != null ? userByNumber(store, call.string("servedMsisdn")) : call.user;
            if (user == null) return Backend.status("User not found");
            JsonObject profile = user.getAsJsonObject("profile");
            String phone = call.string("alternatePhoneNumber");
            String occupation = call.string("occupation");
            if (phone == null || !phone.matches("256\\d{9}")) return Backend.status("Invalid alternate phone number");
            if (occupation == null || !occupations.contains(new JsonPrimitive(occupation))) {
                return Backend.status("Unknown occupation");
            }
            boolean needsAddress = ADDRESS_IDENTITIES.contains(string(profile, "nationalIdentity"));
            if (needsAddress && (blank(call.string("parish")) || blank(call.string("village")))) {
                return Backend.status("Parish and village are required");
            }
            synchronized (store) {
                profile.addProperty("alternatePhoneNumber", phone);
                profile.addProperty("occupation", occupation);
                profile.addProperty("parish", needsAddress ? call.string("parish") : null);
                profile.addProperty("village", needsAddress ? call.string("village") : null);
                profile.addProperty("isMobileMoneyEnable", true);
            }
            backend.log("mobile money enabled for " + user.get("userName").getAsString());
            return Backend.status("success");
        });

        backend.on("getCmsnWalletbalance", call -> {
            JsonObject wallet = ownWallet(wallets, call);
            if (wallet == null) return Backend.status("No commission wallet for " + call.string("resellerId"));
            JsonObject answer = Backend.status("success");
            synchronized (store) {
                answer.add("walletBalance", wallet.get("commission"));
            }
            return answer;
        });

        backend.on("postCmsnTransfer", call -> {
            JsonObject wallet = ownWallet(wallets, call);
            if (wallet == null) return Backend.status("No commission wallet for " + call.string("resellerId"));
            if (!"Ebalance".equals(call.string("toWallet"))) return Backend.status("Unknown wallet " + call.string("toWallet"));
            BigDecimal amount;
            try {
                amount = new BigDecimal(String.valueOf(call.string("amount")).trim());
            } catch (NumberFormatException e) {
                return Backend.status("Invalid amount");
            }
            if (amount.signum() <= 0) return Backend.status("Invalid amount");
            synchronized (store) {
                BigDecimal commission = wallet.get("commission").getAsBigDecimal();
                if (amount.compareTo(commission) > 0) {
                    return Backend.status("Amount exceeds the commission wallet balance of " + commission.toPlainString());
                }
                wallet.addProperty("commission", commission.subtract(amount));
                wallet.addProperty("ebalance", wallet.get("ebalance").getAsBigDecimal().add(amount));
            }
            backend.log("commission transfer of " + amount.toPlainString() + " to the e-balance of " + call.string("resellerId"));
            return Backend.status("success");
        });

        backend.on("UpdatePrimaryNumber", call -> {
            JsonObject user = store.userById(call.string("userId"));
            if (user == null) return Backend.status("User not found");
            JsonObject caller = call.user.getAsJsonObject("profile");
            if (user != call.user && !caller.has("resellerId")) return Backend.status("Not allowed to change this user's number");
            String number = call.string("updatePrimaryNumber");
            JsonObject profile = user.getAsJsonObject("profile");
            synchronized (store) {
                boolean held = false;
                for (JsonElement sub : profile.getAsJsonArray("userSubscriptions")) {
                    held |= number != null && number.equals(string(sub.getAsJsonObject(), "servedMSISDN"));
                }
                if (!held) return Backend.status("Number " + number + " is not a subscription of this user");
                profile.addProperty("primaryNumber", number);
            }
            backend.log("primary number of " + user.get("userName").getAsString() + " is now " + number);
            return Backend.status("success");
        });
    }

    /** The commission wallet of the reseller the request names, when that is the caller. */
    private static JsonObject ownWallet(JsonObject wallets, Backend.Call call) {
        String resellerId = call.string("resellerId");
        String own = string(call.user.getAsJsonObject("profile"), "resellerId");
        if (resellerId == null || !resellerId.equals(own) || !wallets.has(resellerId)) return null;
        return wallets.getAsJsonObject(resellerId);
    }

    private static boolean matches(JsonObject account, JsonObject info, String filterType, String value) {
        switch (filterType) {
            case "username":
                return contains(string(info, "userName"), value);
            case "fullname":
                return contains(string(info, "fullName"), value);
            case "surname":
                return contains(string(info, "surname"), value);
            case "docid":
                return value.equalsIgnoreCase(string(info, "identityNumber"));
            default:
                for (JsonElement msisdn : account.getAsJsonArray("msisdns")) {
                    if (sameNumber(msisdn.getAsString(), value)) return true;
                }
                return false;
        }
    }

    /** The same subscriber number, whether written with the country code 256, a leading 0 or neither. */
    static boolean sameNumber(String a, String b) {
        String x = a.replaceAll("\\D", ""), y = b.replaceAll("\\D", "");
        return x.length() >= 9 && y.length() >= 9 && x.substring(x.length() - 9).equals(y.substring(y.length() - 9));
    }

    private static JsonObject userByNumber(Store store, String number) {
        synchronized (store) {
            for (JsonElement element : store.data.getAsJsonArray("users")) {
                JsonObject profile = element.getAsJsonObject().getAsJsonObject("profile");
                for (JsonElement sub : profile.getAsJsonArray("userSubscriptions")) {
                    String msisdn = string(sub.getAsJsonObject(), "servedMSISDN");
                    if (msisdn != null && sameNumber(msisdn, number)) return element.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static boolean contains(String field, String value) {
        return field != null && field.toLowerCase().contains(value.toLowerCase());
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The app sends spaces of a search text as "%20". */
    private static String decode(String text) {
        if (text == null) return null;
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
