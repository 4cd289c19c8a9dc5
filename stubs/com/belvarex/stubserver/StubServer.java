package com.belvarex.stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands for the app's server (the one GenerateApiUrl's URLs name): a small working server on the
 * JDK's HttpServer that keeps everything in memory. Each request names its call in the parameter
 * "call"; parameters come from the query string and from a form body. Form body values are decoded
 * twice, because the app posts query strings it split without decoding; a second pass that only
 * decodes %XX leaves values put in by hand (base64, phone numbers) as they are.
 * No SMS goes out: the code for a phone number is printed on stdout and given by codeFor.
 * Money starts at nothing; only the Java methods a test calls (credit, giveRedEnvelope,
 * giveActivityRedEnvelope) give any.
 */
public class StubServer {
	public static final int SIP_PORT = 5061;
	private static final String CONTACT_SPLIT = "\u3012";

	static class Ext {
		int id;
		String realName, userName, extensionCode, extensionId, phoneNumber, email, headImage,
				domain, sex, password, gesture, firstWord;
		boolean freemark, isNew;
	}

	static class Payee {
		long id;
		int paymentTypeId;
		String account, accountName;
	}

	static class Record {
		String updateDate, content, url;
	}

	static class Marker {
		int markerId, count;
		String phoneNumber, markerName;
		long createDate, updateDate;
	}

	static class Bill {
		String billNo, extensionId, content, url;
		int type;
		boolean opened;
	}

	/** What the server keeps for one extension besides its profile. */
	static class Account {
		String os = "android";
		List<String[]> contacts = new ArrayList<String[]>();
		double balance;
		List<Payee> payees = new ArrayList<Payee>();
		Map<Integer, List<Record>> records = new LinkedHashMap<Integer, List<Record>>();
		Set<String> faceIds = new HashSet<String>();
		List<Double> withdrawals = new ArrayList<Double>();
		List<Bill> offers = new ArrayList<Bill>();
		Set<String> activitiesTaken = new HashSet<String>();

		Account() {
			for (int typeId = 5; typeId <= 8; typeId++) {
				records.put(typeId, new ArrayList<Record>());
			}
		}
	}

	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;
	private ExecutorService executor;

	private final Map<String, Ext> extensions = new LinkedHashMap<String, Ext>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final Map<String, Bill> bills = new HashMap<String, Bill>();
	private final Map<String, Bill> activityOffers = new HashMap<String, Bill>();
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	private final List<Map<String, String>> notifications = new ArrayList<Map<String, String>>();
	private final List<String> clickLog = new ArrayList<String>();
	private int appVersionCode = 1;
	private byte[] apk;
	private int nextExtension = 1001;
	private long nextId = 1;

	/** Starts on 127.0.0.1; port 0 takes a free port. Returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
		return getPort();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stub server: http://127.0.0.1:" + port + "/api");
	}

	// ---- what a test or a run may call directly ----

	/** The code last issued for a phone number, or null. */
	public synchronized String codeFor(String phoneNumber) {
		return codes.get(normalize(phoneNumber));
	}

	/** Marks a number; marking it again under the same name counts up. */
	public synchronized void addMarker(String phoneNumber, String markerName, long updateDate) {
		for (Marker m : markers) {
			if (m.phoneNumber.equals(phoneNumber) && m.markerName.equals(markerName)) {
				m.count++;
				m.updateDate = updateDate;
				return;
			}
		}
		Marker m = new Marker();
		m.markerId = markers.size() + 1;
		m.count = 1;
		m.phoneNumber = phoneNumber;
		m.markerName = markerName;
		m.createDate = updateDate;
		m.updateDate = updateDate;
		markers.add(m);
	}

	public synchronized void publishApp(int versionCode, byte[] apk) {
		this.appVersionCode = versionCode;
		this.apk = apk;
	}

	public synchronized void credit(String extensionId, double amount) {
		Account a = accounts.get(extensionId);
		a.balance += amount;
		a.records.get(6).add(record(String.valueOf(amount), ""));
	}

	/**
	 * The next envelope that extension fetches after a won game. Types: 2 money (content is the
	 * amount), 3 empty, 4 a web page (content is its title), 5 a head card (url holds "id=").
	 */
	public synchronized void giveRedEnvelope(String extensionId, int type, String content,
			String url) {
		accounts.get(extensionId).offers.add(bill(null, type, content, url));
	}

	/** An envelope every extension may fetch once under activityId. */
	public synchronized void giveActivityRedEnvelope(String activityId, int type, String content,
			String url) {
		activityOffers.put(activityId, bill(null, type, content, url));
	}

	/** The os the web-call account of a registered number reports ("android" by default). */
	public synchronized void setOs(String phoneNumber, String os) {
		accounts.get(byPhone(phoneNumber).extensionId).os = os;
	}

	public synchronized List<Double> withdrawals(String extensionId) {
		return new ArrayList<Double>(accounts.get(extensionId).withdrawals);
	}

	public synchronized List<Map<String, String>> notifications() {
		return new ArrayList<Map<String, String>>(notifications);
	}

	public synchronized List<String> clickLog() {
		return new ArrayList<String>(clickLog);
	}

	// ---- HTTP ----

	private void serve(HttpExchange exchange) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			Map<String, String> p = params(exchange);
			String base = "http://" + exchange.getRequestHeaders().getFirst("Host")
					+ exchange.getRequestURI().getPath();
			Object answer;
			synchronized (this) {
				answer = answer(p, base, exchange.getLocalAddress().getAddress().getHostAddress());
			}
			if (answer instanceof byte[]) {
				body = (byte[]) answer;
				type = "application/octet-stream";
			} else if (answer instanceof String) {
				body = ((String) answer).getBytes("UTF-8");
				type = "text/html; charset=utf-8";
			} else if (answer == null) {
				status = 404;
				body = json(map("message", "没有这个文件")).getBytes("UTF-8");
			} else {
				@SuppressWarnings("unchecked")
				Map<String, Object> m = (Map<String, Object>) answer;
				Object s = m.remove("status");
				if (s != null) status = (Integer) s;
				body = json(m).getBytes("UTF-8");
			}
		} catch (RuntimeException e) {
			status = 500;
			body = json(map("message", e.toString())).getBytes("UTF-8");
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), p, false);
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			parse(bytes.toString("UTF-8"), p, true);
		}
		return p;
	}

	private static void parse(String query, Map<String, String> p, boolean formBody)
			throws UnsupportedEncodingException {
		if (query == null || query.isEmpty()) return;
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length < 2) continue;
			String value = URLDecoder.decode(kv[1], "UTF-8");
			p.put(URLDecoder.decode(kv[0], "UTF-8"), formBody ? percentDecode(value) : value);
		}
	}

	/** Decodes %XX sequences only; '+' and anything malformed stay. */
	static String percentDecode(String s) {
		if (s.indexOf('%') < 0) return s;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] in;
		try {
			in = s.getBytes("UTF-8");
			for (int i = 0; i < in.length; i++) {
				int hi, lo;
				if (in[i] == '%' && i + 2 < in.length
						&& (hi = Character.digit(in[i + 1], 16)) >= 0
						&& (lo = Character.digit(in[i + 2], 16)) >= 0) {
					out.write(hi * 16 + lo);
					i += 2;
				} else {
					out.write(in[i]);
				}
			}
			return out.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- the calls ----

	private Object answer(Map<String, String> p, String base, String host) {
		String call = value(p, "call");
		Ext ext = extensions.get(value(p, "extensionId"));
		Account account = ext == null ? null : accounts.get(ext.extensionId);
		if (call.equals("validateCode")) {
			String phone = normalize(value(p, "phoneNumber"));
			if (phone.length() != 11 || phone.charAt(0) != '1') return map("message", "手机号码不对");
			String code = String.valueOf(100000 + random.nextInt(900000));
			codes.put(phone, code);
			System.out.println("code for " + phone + ": " + code);
			return map("result", true);
		} else if (call.equals("activate")) {
			return activate(p, host);
		} else if (call.equals("harassMarkers")) {
			return harassMarkers(value(p, "sinceDate"));
		} else if (call.equals("appVersion")) {
			Map<String, Object> version = map("versionCode", String.valueOf(appVersionCode));
			version.put("apkLength", apk == null ? 0 : apk.length);
			version.put("downloadUrl", base + "?call=apk");
			return map("appVersion", version);
		} else if (call.equals("apk")) {
			return apk;
		} else if (call.equals("headPic")) {
			return pictures.get(value(p, "id"));
		} else if (call.equals("share")) {
			return "<html><body><p>" + value(p, "content").replace("&", "&amp;").replace("<", "&lt;")
					+ "</p></body></html>";
		} else if (call.equals("paymentTypes")) {
			List<Object> types = new ArrayList<Object>();
			Map<String, Object> alipay = map("id", 1);
			alipay.put("name", "支付宝");
			types.add(alipay);
			return map("paymentTypes", types);
		} else if (call.equals("queryAccount")) {
			Ext target = byPhone(value(p, "phoneNumber"));
			String fyId = value(p, "fyId");
			if (target == null && fyId.startsWith("fy")) target = extensions.get(fyId.substring(2));
			if (target == null) {
				List<Object> errors = new ArrayList<Object>();
				errors.add(map("message", "对方还没有注册"));
				return map("subErrors", errors);
			}
			Map<String, Object> webAccount = map("os", accounts.get(target.extensionId).os);
			webAccount.put("fyId", "fy" + target.extensionId);
			return map("account", webAccount);
		} else if (call.equals("clickLog")) {
			String log = value(p, "log").trim();
			if (log.isEmpty()) return map("result", false);
			for (String line : log.split("\n")) clickLog.add(line);
			return map("result", true);
		} else if (ext == null) {
			// every other call is made by a registered extension
			if (call.equals("freeContacts")) return map("code", "404");
			if (call.equals("updateExtension") || call.equals("updateHeadPic")
					|| call.equals("postContacts") || call.equals("notify")) {
				return map("result", false);
			}
			return map("message", "分机不存在");
		}
		return extensionCall(call, p, ext, account, base);
	}

	private Object extensionCall(String call, Map<String, String> p, Ext ext, Account account,
			String base) {
		if (call.equals("updateExtension")) {
			if (p.containsKey("realName")) ext.realName = p.get("realName");
			if (p.containsKey("email")) ext.email = p.get("email");
			return map("result", true);
		} else if (call.equals("updateHeadPic")) {
			String picId = value(p, "picId");
			if (picId.isEmpty()) return map("result", false);
			String image = p.get("image");
			if (image != null) {
				try {
					pictures.put(picId, Base64.getMimeDecoder()
							.decode(image.substring(image.indexOf('@') + 1)));
				} catch (IllegalArgumentException e) {
					return map("result", false);
				}
			} else if (!pictures.containsKey(picId) && !account.faceIds.contains(picId)) {
				return map("result", false);
			}
			ext.headImage = base + "?call=headPic&id=" + picId;
			return map("result", true);
		} else if (call.equals("postContacts")) {
			account.contacts.clear();
			for (String line : value(p, "contacts").split("\n")) {
				String[] c = line.split(CONTACT_SPLIT, -1);
				if (c.length == 5 && !normalize(c[4]).isEmpty()) account.contacts.add(c);
			}
			return map("result", true);
		} else if (call.equals("freeContacts")) {
			List<Ext> free = new ArrayList<Ext>();
			for (String[] c : account.contacts) {
				Ext other = byPhone(c[4]);
				if (other != null && other != ext) {
					Ext copy = gson.fromJson(gson.toJson(other), Ext.class);
					copy.password = null;
					copy.phoneNumber = c[4];
					free.add(copy);
				}
			}
			return map("extensions", free);
		} else if (call.equals("notify")) {
			if (value(p, "phoneNumber").isEmpty()) return map("result", false);
			Map<String, String> n = new HashMap<String, String>();
			for (String key : new String[] { "extensionId", "from", "targetId", "phoneNumber" }) {
				n.put(key, value(p, key));
			}
			notifications.add(n);
			return map("result", true);
		} else if (call.equals("bonus")) {
			List<Object> records = new ArrayList<Object>();
			for (Map.Entry<Integer, List<Record>> e : account.records.entrySet()) {
				Map<String, Object> r = map("typeId", e.getKey());
				r.put("activityRecords", e.getValue());
				records.add(r);
			}
			Map<String, Object> bonus = map("extensionPayments", account.payees);
			bonus.put("records", records);
			bonus.put("amount", account.balance);
			return bonus;
		} else if (call.equals("bindPayment")) {
			Payee payee = new Payee();
			payee.id = nextId++;
			payee.paymentTypeId = "1".equals(value(p, "paymentTypeId")) ? 1 : 0;
			payee.account = value(p, "account");
			payee.accountName = value(p, "accountName");
			if (payee.paymentTypeId == 0 || payee.account.isEmpty() || payee.accountName.isEmpty()) {
				return map("message", "账号不全");
			}
			account.payees.add(payee);
			return map("result", true);
		} else if (call.equals("updatePayment") || call.equals("unbindPayment")) {
			Payee payee = payee(account, value(p, "extensionPaymentId"));
			if (payee == null) return map("result", false);
			if (call.equals("unbindPayment")) {
				account.payees.remove(payee);
			} else {
				if (value(p, "account").isEmpty() || value(p, "accountName").isEmpty()) {
					return map("result", false);
				}
				payee.account = value(p, "account");
				payee.accountName = value(p, "accountName");
			}
			return map("result", true);
		} else if (call.equals("withdraw")) {
			if (payee(account, value(p, "extensionPaymentId")) == null) {
				return map("message", "请先绑定账号");
			}
			if (account.balance <= 0) return map("result", false);
			account.withdrawals.add(account.balance);
			account.balance = 0;
			return map("result", true);
		} else if (call.equals("redEnvelope")) {
			String offset = value(p, "offset");
			if (!offset.equals("call") && !offset.equals("install")) return map("message", "参数不对");
			Bill offer = "true".equals(value(p, "gameResult")) && !account.offers.isEmpty()
					? account.offers.remove(0) : null;
			return envelope(ext, offer);
		} else if (call.equals("activityRedEnvelope")) {
			String activityId = value(p, "activityId");
			Bill offer = activityOffers.get(activityId);
			if (offer != null && !account.activitiesTaken.add(activityId)) offer = null;
			return envelope(ext, offer);
		} else if (call.equals("openRedEnvelope")) {
			return open(ext, account, bills.get(value(p, "billNo")), value(p, "type"));
		}
		return map("message", "未知调用", "status", 404);
	}

	private Object activate(Map<String, String> p, String host) {
		String phone = normalize(value(p, "phoneNumber"));
		String code = codes.get(phone);
		if (code == null || !code.equals(value(p, "authCode"))) {
			return map("message", "验证码错误", "status", 403);
		}
		codes.remove(phone);
		Ext ext = byPhone(phone);
		if (ext == null) {
			ext = new Ext();
			ext.id = nextExtension++;
			ext.extensionId = String.valueOf(ext.id);
			ext.extensionCode = phone;
			ext.phoneNumber = phone;
			ext.userName = phone;
			ext.realName = ext.email = ext.headImage = ext.gesture = ext.firstWord = "";
			StringBuilder password = new StringBuilder();
			for (int i = 0; i < 8; i++) password.append((char) ('a' + random.nextInt(26)));
			ext.password = password.toString();
			ext.freemark = true;
			ext.isNew = true;
			extensions.put(ext.extensionId, ext);
			accounts.put(ext.extensionId, new Account());
		} else {
			ext.isNew = false;
		}
		ext.domain = host + ":" + SIP_PORT;
		ext.sex = value(p, "sex");
		return map("extension", ext);
	}

	private Object harassMarkers(String sinceDate) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setLenient(false);
		long since;
		try {
			since = format.parse(sinceDate).getTime();
		} catch (ParseException e) {
			return map("message", "日期不对");
		}
		List<Marker> newer = new ArrayList<Marker>();
		for (Marker m : markers) {
			if (m.updateDate > since) newer.add(m);
		}
		return map("markers", newer);
	}

	private Object envelope(Ext ext, Bill offer) {
		Bill bill = offer == null ? bill(ext.extensionId, 3, "", "")
				: bill(ext.extensionId, offer.type, offer.content, offer.url);
		bills.put(bill.billNo, bill);
		Map<String, Object> answer = map("billNo", bill.billNo);
		answer.put("type", bill.type);
		answer.put("content", bill.content);
		answer.put("url", bill.url);
		return answer;
	}

	private Object open(Ext ext, Account account, Bill bill, String type) {
		if (bill == null || !bill.extensionId.equals(ext.extensionId) || bill.opened
				|| !String.valueOf(bill.type).equals(type)) {
			return map("result", false);
		}
		bill.opened = true;
		if (bill.type == 2) {
			account.balance += Double.parseDouble(bill.content);
			account.records.get(6).add(record(bill.content, bill.url));
		} else if (bill.type == 4) {
			account.records.get(7).add(record(bill.content, bill.url));
		} else if (bill.type == 5) {
			account.records.get(5).add(record(bill.content, bill.url));
			account.faceIds.add(bill.url.substring(bill.url.indexOf("id=") + 3));
		}
		return map("result", true);
	}

	// ---- helpers ----

	private Bill bill(String extensionId, int type, String content, String url) {
		Bill bill = new Bill();
		bill.billNo = "B" + nextId++;
		bill.extensionId = extensionId;
		bill.type = type;
		bill.content = content == null ? "" : content;
		bill.url = url == null ? "" : url;
		return bill;
	}

	private static Record record(String content, String url) {
		Record r = new Record();
		r.updateDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		r.content = content;
		r.url = url;
		return r;
	}

	private static Payee payee(Account account, String id) {
		for (Payee payee : account.payees) {
			if (String.valueOf(payee.id).equals(id)) return payee;
		}
		return null;
	}

	/** The registered extension of a phone number (compared by its last 11 digits), or null. */
	private Ext byPhone(String phoneNumber) {
		String phone = normalize(phoneNumber);
		if (phone.isEmpty()) return null;
		for (Ext ext : extensions.values()) {
			if (ext.phoneNumber.equals(phone)) return ext;
		}
		return null;
	}

	static String normalize(String phoneNumber) {
		String digits = phoneNumber == null ? "" : phoneNumber.replaceAll("\\D", "");
		return digits.length() > 11 ? digits.substring(digits.length() - 11) : digits;
	}

	private static String value(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	/**
	 * Non-ASCII characters are escaped: the JDK server sends the header as "Content-type", which
	 * Volley's charset lookup ("Content-Type") misses, so it would read the body as ISO-8859-1.
	 */
	private String json(Object o) {
		StringBuilder sb = new StringBuilder();
		for (char ch : gson.toJson(o).toCharArray()) {
			if (ch < 0x80) sb.append(ch);
			else sb.append(String.format("\\u%04x", (int) ch));
		}
		return sb.toString();
	}
}
