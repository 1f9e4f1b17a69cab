// Part of the stub server standing in for the Setcoins backend (not reachable here): keeps the
// seed data and what the calls change, and runs the app's GraphQL with graphql-java.
package com.obdanex.setcoins.stubserver;

import graphql.ExecutionInput;
import graphql.GraphQL;
import graphql.GraphqlErrorBuilder;
import graphql.execution.DataFetcherExceptionHandlerResult;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

@SuppressWarnings("unchecked")
final class Backend {
    static final String BASE = "https://api.referral-graph.example/v/11/";
    // JavaScript's Date.toString form, e.g. "Sat Aug 01 2026 12:00:00 GMT+0000".
    private static final DateTimeFormatter JS_DATE = DateTimeFormatter
            .ofPattern("EEE MMM dd yyyy HH:mm:ss 'GMT'Z", Locale.US).withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<String, Object> seed;
    final List<Map<String, Object>> venues, offers, users, referrals, transactions;
    // session cookie value -> user; security hash -> {user, offer} until collected
    final Map<String, Map<String, Object>> sessions = new HashMap<>();
    private final Map<String, Object[]> unlocks = new HashMap<>();
    private final GraphQL graphQL;

    Backend(Map<String, Object> seed, String schema) {
        this.seed = seed;
        venues = (List<Map<String, Object>>) seed.get("venues");
        offers = (List<Map<String, Object>>) seed.get("offers");
        users = (List<Map<String, Object>>) seed.get("users");
        referrals = (List<Map<String, Object>>) seed.get("referrals");
        transactions = (List<Map<String, Object>>) seed.get("transactions");

        DataFetcher<Object> image = e -> src(e).get("image");
        RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
                .type("Query", t -> t
                        .dataFetcher("discoverBtc", this::discoverBtc)
                        .dataFetcher("venue", e -> find(venues, e.getArgument("id")))
                        .dataFetcher("setmineUser", e -> find(users, e.getArgument("id")))
                        .dataFetcher("resendSetcoinsConfirmation", this::resendConfirmation)
                        .dataFetcher("createReferral", this::createReferral))
                .type("Mutation", t -> t
                        .dataFetcher("unlockBtc", this::unlockBtc)
                        .dataFetcher("collectBtc", this::collectBtc)
                        .dataFetcher("withdrawBtc", this::withdrawBtc)
                        .dataFetcher("updateSetcoinsUser", this::updateUser)
                        .dataFetcher("updateSetcoinsUserPassword", this::updatePassword)
                        .dataFetcher("recoverSetcoinsPassword", this::recoverPassword))
                .type("Venue", t -> t
                        .dataFetcher("icon_image", image)
                        .dataFetcher("current_discount_image", image)
                        .dataFetcher("current_offer_message", e -> offersOf(src(e), "daily").stream()
                                .map(o -> o.get("message")).findFirst().orElse(null))
                        .dataFetcher("offers", e -> offersOf(src(e), e.getArgument("type"))))
                // An Image is just the venue's image name.
                .type("Image", t -> t
                        .dataFetcher("imageURL", DataFetchingEnvironment::getSource)
                        .dataFetcher("imageURL_large", e -> "large_" + e.getSource()))
                .type("Offer", t -> t.dataFetcher("venue", e -> find(venues, src(e).get("venue_id"))))
                .type("User", t -> t.dataFetcher("transactions", e -> transactions.stream()
                        .filter(x -> x.get("user_id").equals(src(e).get("id")))
                        .collect(Collectors.toList())))
                .type("Transaction", t -> t
                        .dataFetcher("offer", e -> find(offers, src(e).get("offer_id")))
                        .dataFetcher("referral", e -> find(referrals, src(e).get("referral_id")))
                        .dataFetcher("timestamp", e -> JS_DATE.format(Instant.parse((String) src(e).get("timestamp")))))
                .type("Referral", t -> t.dataFetcher("user", e -> find(users, src(e).get("user_id"))))
                .build();
        // A refusal's error message is its plain text.
        graphQL = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(new SchemaParser().parse(schema), wiring))
                .defaultDataFetcherExceptionHandler(p -> CompletableFuture.completedFuture(
                        DataFetcherExceptionHandlerResult.newResult(GraphqlErrorBuilder.newError(p.getDataFetchingEnvironment())
                                .message(p.getException().getMessage()).build()).build()))
                .build();
    }

    /** Runs a query for the session's user (null when logged out); answers the spec's result map. */
    Map<String, Object> execute(String query, Map<String, Object> user) {
        ExecutionInput input = ExecutionInput.newExecutionInput().query(query)
                .graphQLContext(b -> {
                    if (user != null) {
                        b.put("user", user);
                    }
                }).build();
        return graphQL.execute(input).toSpecification();
    }

    static Map<String, Object> find(List<Map<String, Object>> list, Object id) {
        return list.stream().filter(item -> item.get("id").equals(id)).findFirst().orElse(null);
    }

    Map<String, Object> userByEmail(String email) {
        return users.stream().filter(u -> ((String) u.get("email")).equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    static int nextId(List<Map<String, Object>> list) {
        return list.stream().mapToInt(item -> (Integer) item.get("id")).max().orElse(0) + 1;
    }

    static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static void mail(Object to, String text) {
        // Nothing is sent: the text is only printed to standard output, which main points at the
        // log file when one is given, so a confirmation link has to be taken from there, where the
        // Setcoins backend mails it to the user.
        System.out.println("MAIL to " + to + ": " + text);
    }

    // A new user, unconfirmed, named in the referral of the given code if that names nobody yet.
    Map<String, Object> signup(String email, String password, String referralCode) {
        check(userByEmail(email) == null, 409, "An account with this email already exists");
        Map<String, Object> user = map("id", nextId(users), "email", email, "password", password,
                "pending_key", token(12), "balance", 0.0, "push_notifications", 1);
        users.add(user);
        referrals.stream().filter(r -> r.get("code").equals(referralCode) && r.get("user_id") == null)
                .forEach(r -> r.put("user_id", user.get("id")));
        mailConfirmation(user);
        return user;
    }

    void mailConfirmation(Map<String, Object> user) {
        mail(user.get("email"), "Confirm your Setcoins email: " + BASE + "setcoinsuser/confirm?key=" + user.get("pending_key"));
    }

    private static Map<String, Object> src(DataFetchingEnvironment e) {
        return e.getSource();
    }

    private static Map<String, Object> loggedIn(DataFetchingEnvironment e) {
        Map<String, Object> user = e.getGraphQlContext().get("user");
        check(user != null, "You must be logged in");
        return user;
    }

    /** A refusal: a REST call answers {"error": message} with the status; a GraphQL field is null. */
    static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static void check(boolean ok, int status, String message) {
        if (!ok) {
            throw new Refusal(status, message);
        }
    }

    private static void check(boolean ok, String message) {
        check(ok, 400, message);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private List<Map<String, Object>> offersOf(Map<String, Object> venue, String type) {
        return offers.stream().filter(o -> o.get("venue_id").equals(venue.get("id")))
                .filter(o -> type == null || type.equals(o.get("type"))).collect(Collectors.toList());
    }

    private static double num(Map<String, Object> map, String key) {
        return ((Number) map.get(key)).doubleValue();
    }

    private static BigDecimal balance(Map<String, Object> user) {
        return new BigDecimal(String.valueOf(user.get("balance")));
    }

    private Map<String, Object> record(Map<String, Object> user, String type, Object cents, BigDecimal btc) {
        Map<String, Object> tx = map("id", nextId(transactions), "user_id", user.get("id"), "type", type,
                "amount", cents, "btc_amount", btc.toPlainString(), "timestamp", Instant.now().toString());
        transactions.add(tx);
        user.put("balance", balance(user).add("withdrawal".equals(type) ? btc.negate() : btc).doubleValue());
        return tx;
    }

    // Venues within reach_km = 25600 / 2^zoom of the position (zoom 9 -> 50 km).
    private Object discoverBtc(DataFetchingEnvironment e) {
        Double zoom = e.getArgument("zoom"), lat = e.getArgument("latitude"), lng = e.getArgument("longitude");
        check(zoom != null && lat != null && lng != null, "A position and zoom are required");
        double reachKm = 25600 / Math.pow(2, zoom);
        return venues.stream().filter(v -> {
            double vLat = num(v, "latitude"), dLng = Math.toRadians(num(v, "longitude") - lng);
            double a = Math.pow(Math.sin(Math.toRadians(vLat - lat) / 2), 2) + Math.cos(Math.toRadians(lat))
                    * Math.cos(Math.toRadians(vLat)) * Math.pow(Math.sin(dLng / 2), 2);
            return 2 * 6371 * Math.asin(Math.sqrt(a)) <= reachKm;
        }).collect(Collectors.toList());
    }

    private Object unlockBtc(DataFetchingEnvironment e) {
        Map<String, Object> user = loggedIn(e);
        check("".equals(user.get("pending_key")), "Confirm your email before unlocking Bitcoin");
        Map<String, Object> offer = find(offers, e.getArgument("offer_id"));
        check(offer != null, "This offer does not exist");
        Map<String, Object> venue = find(venues, offer.get("venue_id"));
        check(((String) venue.get("beacon_uuid")).equalsIgnoreCase(e.getArgument("beacon_uuid"))
                && venue.get("beacon_major").equals(e.getArgument("beacon_major"))
                && venue.get("beacon_minor").equals(e.getArgument("beacon_minor")),
                "This beacon does not belong to the offer's venue");
        String hash = token(16);
        unlocks.put(hash, new Object[]{user, offer});
        return Map.of("security_hash", hash);
    }

    // Pays budget * (1 - commission/100) cents, in BTC at the spot price, once per hash.
    private Object collectBtc(DataFetchingEnvironment e) {
        Map<String, Object> user = loggedIn(e);
        Object[] unlock = unlocks.get(e.<String>getArgument("hashed_offer_id"));
        check(unlock != null && unlock[0] == user, "This Bitcoin was already collected or never unlocked");
        unlocks.remove(e.<String>getArgument("hashed_offer_id"));
        Map<String, Object> offer = (Map<String, Object>) unlock[1];
        Map<String, Object> venue = find(venues, offer.get("venue_id"));
        int cents = (int) Math.round(num(venue, "budget") * (100 - num(venue, "commission")) / 100);
        BigDecimal btc = BigDecimal.valueOf(cents).movePointLeft(2)
                .divide(new BigDecimal((String) seed.get("spot_price")), 8, RoundingMode.HALF_UP).stripTrailingZeros();
        Map<String, Object> tx = record(user, "unlock", cents, btc);
        tx.put("offer_id", offer.get("id"));
        return tx;
    }

    private Object withdrawBtc(DataFetchingEnvironment e) {
        Map<String, Object> user = loggedIn(e);
        String amount = e.getArgument("btc_amount"), address = e.getArgument("to_address");
        // The app sends String.valueOf(double), so "5.0E-4" is a valid amount.
        check(amount != null && amount.matches("\\d*\\.?\\d+([eE][-+]?\\d+)?") && new BigDecimal(amount).signum() > 0,
                "Enter a valid amount");
        BigDecimal btc = new BigDecimal(amount).stripTrailingZeros();
        check(btc.compareTo(balance(user)) <= 0, "Insufficient balance");
        check(address != null && !address.trim().isEmpty(), "Enter a Bitcoin address");
        record(user, "withdrawal", e.getArgument("amount"), btc).put("withdrawal_address", address);
        return user;
    }

    private Object updateUser(DataFetchingEnvironment e) {
        Map<String, Object> user = loggedIn(e);
        check(user.get("id").equals(e.getArgument("user_id")), "You can only change your own account");
        Map<String, Object> update = e.getArgument("update_map");
        if (update != null && update.get("push_notifications") != null) {
            user.put("push_notifications", update.get("push_notifications"));
        }
        return user;
    }

    private Object updatePassword(DataFetchingEnvironment e) {
        Map<String, Object> user = loggedIn(e);
        String password = e.getArgument("password");
        check(password != null && !password.isEmpty(), "Enter a valid password");
        user.put("password", password);
        return user;
    }

    private Object recoverPassword(DataFetchingEnvironment e) {
        Map<String, Object> user = userByEmail(e.getArgument("email"));
        check(user != null, "No account with that email");
        mail(user.get("email"), "Reset your Setcoins password: " + BASE + "setcoinsuser/reset?key=" + token(16));
        return "Recovery email sent";
    }

    private Object resendConfirmation(DataFetchingEnvironment e) {
        Map<String, Object> user = loggedIn(e);
        if (!"".equals(user.get("pending_key"))) {
            mailConfirmation(user);
        }
        return user;
    }

    // Records a referral by the referrer; signing up with its code fills in the referred user.
    private Object createReferral(DataFetchingEnvironment e) {
        check(find(users, e.getArgument("referrer_id")) != null, "No such user");
        Map<String, Object> referral = map("id", nextId(referrals), "code", token(6),
                "referrer_id", e.getArgument("referrer_id"), "user_id", null);
        referrals.add(referral);
        return BASE + "setcoinsuser/signup?referral=" + referral.get("code");
    }
}
