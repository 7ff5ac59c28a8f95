// Part of the stand-in server for the app (not the real server): everything it knows, in memory.
package com.zalvoto.zqfaeandroid.stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The server's state, loaded from seed.json (the JSON names are the field names below). Lists are
 * public so handlers and tests can read and change them; the server runs handlers one at a time
 * while holding this object's lock, and the methods here take the same lock.
 */
public class State {
    public List<User> users = new ArrayList<>();
    public List<Product> products = new ArrayList<>();
    public List<Holding> holdings = new ArrayList<>();
    public List<Contract> contracts = new ArrayList<>();
    public List<Transfer> transfers = new ArrayList<>();
    public List<Mail> mails = new ArrayList<>();
    public List<WelcomePage> welcomePages = new ArrayList<>();
    public List<AppVersion> appVersions = new ArrayList<>();
    public List<DiscoverPage> discoverPages = new ArrayList<>();
    public List<Appointment> appointments = new ArrayList<>();
    /** Qualification files users uploaded. */
    public transient List<Upload> uploads = new ArrayList<>();
    public List<Feedback> feedbacks = new ArrayList<>();
    public List<MoneyRecord> moneyRecords = new ArrayList<>();
    /** Files uploaded to the server (e.g. "heads/ZQ10000001.jpg"), served under /company/. */
    public transient Map<String, byte[]> servedFiles = new java.util.concurrent.ConcurrentHashMap<>();

    /** Codes sent, oldest first. */
    public transient List<SmsCode> codes = new ArrayList<>();
    /** token -> session. */
    public transient Map<String, Session> sessions = new LinkedHashMap<>();
    /** Set by tests to pin "today"; null = the real date. */
    public transient LocalDate fixedToday;
    /** Where codes are drawn from; tests may replace it with a seeded Random. */
    public transient Random random = new SecureRandom();
    private transient long lastId = 1000;

    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A fresh state from the classpath resource seed.json. */
    public static State seeded() {
        InputStream in = State.class.getClassLoader().getResourceAsStream("seed.json");
        if (in == null) throw new IllegalStateException("seed.json not on the classpath");
        return load(in);
    }

    public static State load(InputStream in) {
        try (in) {
            State s = Json.GSON.fromJson(Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)), State.class);
            if (s == null) s = new State();
            s.afterLoad();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void afterLoad() {
        if (users == null) users = new ArrayList<>();
        if (products == null) products = new ArrayList<>();
        if (holdings == null) holdings = new ArrayList<>();
        if (contracts == null) contracts = new ArrayList<>();
        if (transfers == null) transfers = new ArrayList<>();
        if (mails == null) mails = new ArrayList<>();
        if (welcomePages == null) welcomePages = new ArrayList<>();
        if (appVersions == null) appVersions = new ArrayList<>();
        if (discoverPages == null) discoverPages = new ArrayList<>();
        if (appointments == null) appointments = new ArrayList<>();
        if (moneyRecords == null) moneyRecords = new ArrayList<>();
        long max = lastId;
        for (Product p : products) max = Math.max(max, p.id);
        for (Holding h : holdings) max = Math.max(max, h.id);
        for (Contract c : contracts) max = Math.max(max, c.id);
        for (Transfer t : transfers) max = Math.max(max, t.id);
        for (Mail m : mails) max = Math.max(max, m.id);
        for (WelcomePage w : welcomePages) max = Math.max(max, w.id);
        for (DiscoverPage d : discoverPages) max = Math.max(max, d.id);
        for (Appointment a : appointments) max = Math.max(max, a.id);
        for (MoneyRecord m : moneyRecords) max = Math.max(max, m.id);
        lastId = max;
    }

    /** A new id, larger than every id in the seed. */
    public synchronized long nextId() {
        return ++lastId;
    }

    // ---- time ----

    public synchronized LocalDate today() {
        return fixedToday != null ? fixedToday : LocalDate.now();
    }

    /** Now as "yyyy-MM-dd HH:mm:ss" (on the pinned day, if one is set). */
    public synchronized String now() {
        LocalDateTime t = LocalDateTime.now();
        if (fixedToday != null) t = fixedToday.atTime(t.toLocalTime());
        return t.format(TIME);
    }

    // ---- users and sessions ----

    /** The user whose account or phone is the given text, or null. */
    public synchronized User user(String accountOrPhone) {
        if (accountOrPhone == null) return null;
        for (User u : users) {
            if (accountOrPhone.equals(u.account) || accountOrPhone.equals(u.phone)) return u;
        }
        return null;
    }

    /** Starts a session for the account and returns its token. */
    public synchronized String newToken(String account) {
        Session s = new Session();
        s.token = UUID.randomUUID().toString().replace("-", "");
        s.account = account;
        s.createdAt = System.currentTimeMillis();
        sessions.put(s.token, s);
        return s.token;
    }

    /** The user of a token, or null when the token is unknown. */
    public synchronized User userByToken(String token) {
        Session s = token == null ? null : sessions.get(token);
        return s == null ? null : user(s.account);
    }

    public synchronized void endSession(String token) {
        if (token != null) sessions.remove(token);
    }

    // ---- verification codes ----

    /** "Sends" a 6-digit code: stores it and prints "[sms] PHONE -> code CODE". */
    public synchronized String sendCode(String phone, String purpose) {
        SmsCode c = new SmsCode();
        c.phone = phone;
        c.purpose = purpose == null ? "" : purpose;
        c.code = String.format("%06d", random.nextInt(1_000_000));
        c.sentAt = System.currentTimeMillis();
        codes.add(c);
        System.out.println("[sms] " + phone + " -> code " + c.code + (c.purpose.isEmpty() ? "" : " (" + c.purpose + ")"));
        return c.code;
    }

    /** The last code sent to the phone (any purpose), or null. */
    public synchronized String lastCode(String phone) {
        SmsCode c = lastCodeEntry(phone, null);
        return c == null ? null : c.code;
    }

    /**
     * True when code is the last unused code sent to phone for purpose (null = any purpose); a
     * match marks it used.
     */
    public synchronized boolean useCode(String phone, String purpose, String code) {
        SmsCode c = lastCodeEntry(phone, purpose);
        if (c == null || c.used || code == null || !c.code.equals(code.trim())) return false;
        c.used = true;
        return true;
    }

    private SmsCode lastCodeEntry(String phone, String purpose) {
        for (int i = codes.size() - 1; i >= 0; i--) {
            SmsCode c = codes.get(i);
            if (c.phone.equals(phone) && (purpose == null || purpose.equals(c.purpose))) return c;
        }
        return null;
    }

    // ---- products, holdings, transfers, mail ----

    public synchronized Product product(long id) {
        for (Product p : products) if (p.id == id) return p;
        return null;
    }

    public synchronized List<Holding> holdingsOf(String account) {
        return holdings.stream().filter(h -> h.account.equals(account)).collect(Collectors.toList());
    }

    public synchronized Holding holding(long id) {
        for (Holding h : holdings) if (h.id == id) return h;
        return null;
    }

    public synchronized Transfer transfer(long id) {
        for (Transfer t : transfers) if (t.id == id) return t;
        return null;
    }

    public synchronized List<Mail> mailsOf(String account) {
        return mails.stream().filter(m -> m.account.equals(account))
                .sorted(Comparator.comparingLong((Mail m) -> m.id).reversed())
                .collect(Collectors.toList());
    }

    public synchronized Mail mail(long id) {
        for (Mail m : mails) if (m.id == id) return m;
        return null;
    }

    // ---- welcome pages and versions ----

    /** The enabled welcome page with the highest id whose dates include today, or null. */
    public synchronized WelcomePage activeWelcomePage() {
        LocalDate today = today();
        WelcomePage best = null;
        for (WelcomePage w : welcomePages) {
            if (!w.enabled) continue;
            if (!w.beginDate.isEmpty() && today.isBefore(LocalDate.parse(w.beginDate, DATE))) continue;
            if (!w.endDate.isEmpty() && today.isAfter(LocalDate.parse(w.endDate, DATE))) continue;
            if (best == null || w.id > best.id) best = w;
        }
        return best;
    }

    /** The version with the highest versionCode, or null. */
    public synchronized AppVersion latestVersion() {
        return appVersions.stream().max(Comparator.comparingInt(v -> v.versionCode)).orElse(null);
    }
}
