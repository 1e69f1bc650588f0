/*
 * Stand-in for the outside servers the app talks to: the cooperative's dispatch server (api_url,
 * paths /api/<method>), the Google geocoding endpoint (/maps/api/geocode/json) and the MapLink
 * geocoding endpoint (/ssgeocoding.svc/ss/GetAddressWithNamePost), as one small HTTP server on
 * 127.0.0.1 for tests and for running the app by hand. It is a plain stand-in: it cannot command
 * real taxis; it assigns the nearest free taxi of its fleet file (stubdata/fleet.txt). Accounts,
 * sessions, SMS codes, rides and favourites live in memory; the SMS and e-mails it would send are
 * printed on stdout.
 */
package br.com.telletec.taxion.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	private static final String DATE = "dd/MM/yyyy HH:mm:ss";
	/** Client flags of an account no test has set: Visa, Master, Dinheiro and viewTaxi (bits 1, 2, 3 and 5). */
	public static final String DEFAULT_FLAGS = "74000";
	private static final String COOP_NAME = "Cooperativa Stand-in";
	private static final String COOP_PHONE = "3133330000";
	/** Keys of a favourite as the favourite requests carry them. */
	private static final String[] FAVORITE_KEYS = {"titulo", "rua", "numero", "complemento", "referencia",
			"bairro", "cidade", "estado", "latitude", "longitude"};

	private final int port;
	private HttpServer http;
	private final KeyPair keys;
	private final Random random = new Random();

	/** Token salt given by getToken -> e-mail key of the account logged in with it ("" when none). */
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final Map<String, String> flags = new HashMap<String, String>();
	private final Map<String, String> smsByPhone = new HashMap<String, String>();
	private final Map<String, String> mailByEmail = new HashMap<String, String>();
	private final List<Taxi> fleet = new ArrayList<Taxi>();
	private final Map<String, String> business = new LinkedHashMap<String, String>();
	private final List<String[]> streets = new ArrayList<String[]>();
	/** Every ride, oldest first. */
	private final List<Ride> rides = new ArrayList<Ride>();
	private int nextRide = 1;
	private int nextFavorite = 1;
	private String versionFlag = "0";

	private static class Account {
		String name, email, password, cellphone, fbId, deviceToken;
		/** SMS code waiting for accountValidatePost (inactive account) or setValidateUserUpdate. */
		String code;
		/** Changed cellphone waiting for its SMS code. */
		String newCellphone;
		boolean active;
		Set<String> oldPasswords = new HashSet<String>();
		List<Favorite> favorites = new ArrayList<Favorite>();
		/** Deleted favourite id -> time of the deletion (ms, whole seconds). */
		Map<String, Long> deleted = new LinkedHashMap<String, Long>();
	}

	private static class Favorite {
		int id;
		JSONObject data;
		long changed;
	}

	private static class Taxi {
		String id, plate, driver, phone;
		double lat, lng;
		boolean busy;
	}

	private static class Ride {
		String id, os, email, userName, prog, status = "A";
		JSONObject req;
		double lat, lng;
		Date prev;
		int polls;
		Taxi taxi;
	}

	public StubServer(int port) {
		this.port = port;
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(1024);
			keys = gen.generateKeyPair();
			for (String[] f : readData("fleet.txt")) {
				Taxi t = new Taxi();
				t.id = f[0];
				t.plate = f[1];
				t.driver = f[2];
				t.phone = f[3];
				t.lat = Double.parseDouble(f[4]);
				t.lng = Double.parseDouble(f[5]);
				t.busy = f[6].equals("S");
				fleet.add(t);
			}
			for (String[] f : readData("business.txt")) {
				business.put(f[0], f[1]);
			}
			streets.addAll(readData("streets.txt"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts it on 18089 (the port of the app's settings) and waits, for a person running it by hand. */
	public static void main(String[] args) throws IOException {
		new StubServer(18089).start();
		System.out.println("Stand-in server on http://127.0.0.1:18089/ (Ctrl+C ends it)");
	}

	public void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		if (http != null) {
			http.stop(0);
		}
	}

	/** Text of the last SMS sent to that cellphone (digits compared), or null. */
	public synchronized String lastSmsText(String cellphone) {
		return smsByPhone.get(digits(cellphone));
	}

	/** Text of the last e-mail (new password) sent to that address, or null. */
	public synchronized String lastMailText(String email) {
		return mailByEmail.get(key(email));
	}

	/** Client flags (hexadecimal, bit 0 leftmost) the login of that e-mail hands over in "E". */
	public synchronized void setFlags(String email, String hexFlags) {
		flags.put(key(email), hexFlags);
	}

	/** New-version flag sent before the client flags at login: "0" none, "1" or "2" a new version. */
	public synchronized void setVersionFlag(String flag) {
		versionFlag = flag;
	}

	/** Adds an account already validated by SMS; fbId null for an e-mail account. */
	public synchronized void addAccount(String name, String email, String password, String cellphone, String fbId) {
		Account acc = new Account();
		acc.name = name;
		acc.email = email;
		acc.password = password;
		acc.cellphone = cellphone;
		acc.fbId = fbId;
		acc.active = true;
		accounts.put(key(email), acc);
	}

	/** Device token (GCM id) last registered for that account, or null. */
	public synchronized String deviceToken(String email) {
		Account acc = accounts.get(key(email));
		return acc == null ? null : acc.deviceToken;
	}

	/** Status letter of a ride, or null when there is no such ride. */
	public synchronized String rideStatus(String corridaId) {
		Ride r = ride(corridaId, null);
		return r == null ? null : r.status;
	}

	/** Sets a ride's status, e.g. "Z" to finish it; a finished, cancelled or timed-out ride frees its taxi. */
	public synchronized void setRideStatus(String corridaId, String status) {
		Ride r = ride(corridaId, null);
		r.status = status;
		if (!status.equals("T") && !status.equals("P") && r.taxi != null) {
			r.taxi.busy = false;
		}
	}

	/**********************************************************************************************
	 * HTTP
	 **********************************************************************************************/

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			JSONObject req = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
			synchronized (this) {
				if (path.equals("/maps/api/geocode/json")) {
					googleGeocode(ex);
				} else if (path.equals("/ssgeocoding.svc/ss/GetAddressWithNamePost")) {
					mapLinkGeocode(ex, req);
				} else if (path.startsWith("/api/")) {
					api(ex, path.substring(5), req);
				} else {
					send(ex, 404, "text/plain", "Not found");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}

	private void reply(HttpExchange ex, Object json) throws IOException {
		send(ex, 200, "application/json", json.toString());
	}

	private static JSONObject answer(int c, String d, String v) throws JSONException {
		return new JSONObject().put("C", c).put("D", d).put("V", v);
	}

	private void api(HttpExchange ex, String method, JSONObject req) throws Exception {
		switch (method) {
		case "getToken":
			reply(ex, getToken());
			return;
		case "loginWithName":
			reply(ex, loginWithName(req));
			return;
		case "logoutSessionPost":
			if (sessions.containsKey(req.optString("sToken"))) {
				sessions.put(req.optString("sToken"), "");
			}
			reply(ex, answer(1, "OK", ""));
			return;
		case "newUserPost":
			reply(ex, newUserPost(req));
			return;
		case "accountValidatePost":
			reply(ex, accountValidatePost(req));
			return;
		case "getNewAccessCode":
			reply(ex, getNewAccessCode(req));
			return;
		case "recoveryUserPasswordPost":
			reply(ex, recoveryUserPasswordPost(req));
			return;
		case "setUpdateDeviceToken":
			Account user = logged(req);
			if (user != null) {
				user.deviceToken = req.optString("sDeviceToken");
			}
			send(ex, 200, "text/plain", user != null ? "true" : "false");
			return;
		}
		Account acc = logged(req);
		if (acc == null) {
			// Session expired: arrays answer 401, the ride objects errorNumber 3, the rest C 3
			if (method.equals("getLastCorrida") || method.equals("getListBusinessName") || method.equals("getVtrsPerimeter")) {
				send(ex, 401, "text/plain", "Sessão expirada");
			} else if (method.equals("getInfoDispatch") || method.equals("getInfoLastDispatch")) {
				reply(ex, new JSONObject().put("errorNumber", "3").put("erro", "Sessão expirada"));
			} else {
				reply(ex, answer(3, "Sessão expirada", ""));
			}
			return;
		}
		switch (method) {
		case "setUserUpdate":
			reply(ex, setUserUpdate(acc, req));
			break;
		case "setValidateUserUpdate":
			if (acc.newCellphone != null && req.optString("sCode").equals(acc.code)) {
				acc.cellphone = acc.newCellphone;
				acc.newCellphone = null;
				acc.code = null;
				reply(ex, answer(1, "Celular alterado", ""));
			} else {
				reply(ex, answer(0, "Código inválido", ""));
			}
			break;
		case "getTaxiPost":
			reply(ex, getTaxiPost(acc, req));
			break;
		case "getInfoDispatch":
			Ride r = ride(req.optString("sCorridaId"), acc);
			reply(ex, r == null ? notFound() : rideInfo(advance(r)));
			break;
		case "getInfoLastDispatch":
			Ride last = lastRide(acc);
			reply(ex, last == null ? notFound() : rideInfo(advance(last)));
			break;
		case "getLastOS":
			// The account's last service order, whatever its status
			Ride lastOS = lastRide(acc);
			reply(ex, lastOS == null ? answer(2, "Nenhuma corrida encontrada", "") : answer(1, "OK", lastOS.id));
			break;
		case "setCancelDispatch":
			reply(ex, changeRide(acc, req, "ATN", "C", "Corrida cancelada"));
			break;
		case "setDispatchTripulado":
			reply(ex, changeRide(acc, req, "T", "P", "Passageiro a bordo"));
			break;
		case "setDispatchStatusRenew":
			reply(ex, changeRide(acc, req, "N", "A", "Corrida renovada"));
			break;
		case "setRemoveDispatch":
			Ride old = ride(req.optString("sCorridaId"), acc);
			if (old == null || isOpen(old)) {
				reply(ex, answer(2, "Corrida não encontrada", ""));
			} else {
				rides.remove(old);
				if (old.taxi != null && old.status.equals("P")) {
					old.taxi.busy = false;
				}
				reply(ex, answer(1, "Corrida removida", old.id));
			}
			break;
		case "getLastCorrida":
			reply(ex, getLastCorrida(acc));
			break;
		case "getListBusinessName":
			reply(ex, getListBusinessName(req.optString("sFilter")));
			break;
		case "getBusinessName":
			String name = business.get(req.optString("sCode").trim());
			reply(ex, new JSONObject().put("F", name == null ? "" : name));
			break;
		case "getVtrsPerimeter":
			reply(ex, getVtrsPerimeter(req));
			break;
		case "getFavorits":
			reply(ex, getFavorits(acc, req));
			break;
		case "setInsertListFavorits":
			reply(ex, setInsertListFavorits(acc, req));
			break;
		case "setDeleteFavorits":
			reply(ex, setDeleteFavorits(acc, req));
			break;
		default:
			send(ex, 404, "text/plain", "Método desconhecido: " + method);
			break;
		}
	}

	/**********************************************************************************************
	 * Session and accounts
	 **********************************************************************************************/

	/** V is Base64 of "tokenSalt|exponentHex|modulusHex" of this server's RSA key (ClsCrypto.inicialize). */
	private JSONObject getToken() throws JSONException {
		String salt = UUID.randomUUID().toString().replace("-", "");
		sessions.put(salt, "");
		RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
		String value = salt + "|" + pub.getPublicExponent().toString(16) + "|" + pub.getModulus().toString(16);
		return answer(1, "OK", Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * strLogin is b64(tag) \ token salt \ hex of RSA/PKCS1 of b64(email) \ b64(password or Facebook id)
	 * [\ b64(GCM id)], tags LGN, LGNA, FBK, FBKA (CtrUser.loginWithName). Codes as CtrUser reads
	 * them: 1 logged in, 0 invalid user (new Facebook user for FBK), 2 password changed, 7 confirm
	 * the SMS code, 3 unknown session (shown as is).
	 */
	private JSONObject loginWithName(JSONObject req) throws Exception {
		String[] parts = req.optString("strLogin").split("\\\\");
		if (parts.length != 3 || !sessions.containsKey(parts[1])) {
			return answer(3, "Sessão expirada", "");
		}
		String[] fields;
		try {
			byte[] data = new byte[parts[2].length() / 2];
			for (int i = 0; i < data.length; i++) {
				data[i] = (byte) Integer.parseInt(parts[2].substring(2 * i, 2 * i + 2), 16);
			}
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
			fields = new String(cipher.doFinal(data), StandardCharsets.UTF_8).split("\\\\");
		} catch (Exception e) {
			return answer(4, "Dados de login inválidos", "");
		}
		String secret = b64(fields[1]);
		Account acc = null;
		if (b64(parts[0]).startsWith("FBK")) {
			for (Account each : accounts.values()) {
				if (secret.equals(each.fbId)) {
					acc = each;
				}
			}
			if (acc == null) {
				return answer(0, "Usuário do Facebook não cadastrado", "");
			}
		} else {
			acc = accounts.get(key(b64(fields[0])));
			if (acc != null && !secret.equals(acc.password) && acc.oldPasswords.contains(secret)) {
				return answer(2, "Sua senha foi alterada. Entre com a nova senha.", "");
			}
			if (acc == null || !secret.equals(acc.password)) {
				return answer(0, "E-mail ou senha inválidos", "");
			}
		}
		if (!acc.active) {
			return answer(7, "Confirme o código enviado por SMS", "");
		}
		if (fields.length > 2) {
			acc.deviceToken = b64(fields[2]);
		}
		sessions.put(parts[1], key(acc.email));
		String hex = flags.containsKey(key(acc.email)) ? flags.get(key(acc.email)) : DEFAULT_FLAGS;
		// The app joins P|E: P the cellphone, E the new-version flag and the client flags
		return answer(1, "OK", "").put("Name", acc.name).put("Email", acc.email).put("Cellphone", acc.cellphone)
				.put("P", acc.cellphone).put("E", versionFlag + "|" + hex);
	}

	private Account logged(JSONObject req) {
		String email = sessions.get(req.optString("sToken"));
		return email == null || email.equals("") ? null : accounts.get(email);
	}

	/** 1 created and SMS code sent, 2 e-mail of an active account, 4 missing data. */
	private JSONObject newUserPost(JSONObject req) throws JSONException {
		String name = req.optString("Name").trim(), email = req.optString("Email").trim(), phone = req.optString("Cellphone").trim();
		if (name.equals("") || email.equals("") || phone.equals("")) {
			return answer(4, "Informe nome, e-mail e celular", "");
		}
		Account acc = accounts.get(key(email));
		if (acc != null && acc.active) {
			return answer(2, "E-mail já cadastrado", "");
		}
		acc = new Account();
		acc.name = name;
		acc.email = email;
		acc.password = req.optString("Password");
		acc.cellphone = phone;
		acc.fbId = req.optString("FacebookID").equals("") ? null : req.optString("FacebookID");
		acc.code = sendCode(phone);
		accounts.put(key(email), acc);
		return answer(1, "Cadastro realizado. Aguarde o SMS com o código.", "");
	}

	private JSONObject accountValidatePost(JSONObject req) throws JSONException {
		Account acc = accounts.get(key(req.optString("sEmail")));
		if (acc == null || acc.active || !req.optString("sCode").equals(acc.code)) {
			return answer(0, "Código inválido", "");
		}
		acc.active = true;
		acc.code = null;
		return answer(1, "Conta validada", "");
	}

	/** A new code for an account not yet validated, or for a changed cellphone. */
	private JSONObject getNewAccessCode(JSONObject req) throws JSONException {
		Account acc = accounts.get(key(req.optString("sEmail")));
		if (acc != null && !acc.active) {
			acc.code = sendCode(acc.cellphone);
		} else if (acc != null && acc.newCellphone != null) {
			acc.code = sendCode(acc.newCellphone);
		} else {
			return answer(0, "Nenhum código a enviar para este e-mail", "");
		}
		return answer(1, "Código reenviado", "");
	}

	private JSONObject recoveryUserPasswordPost(JSONObject req) throws JSONException {
		Account acc = accounts.get(key(req.optString("sEmail")));
		if (acc == null) {
			return answer(0, "E-mail não cadastrado", "");
		}
		acc.oldPasswords.add(acc.password);
		acc.password = String.valueOf(100000 + random.nextInt(900000));
		String text = "Taxion - Sua nova senha: " + acc.password;
		mailByEmail.put(key(acc.email), text);
		System.out.println("E-mail to " + acc.email + ": " + text);
		return answer(1, "Nova senha enviada", "");
	}

	/** C 1 always; V "1" when a changed cellphone waits for the SMS code (ActValidation screen 1), else "0". */
	private JSONObject setUserUpdate(Account acc, JSONObject req) throws JSONException {
		if (!req.optString("sName").trim().equals("")) {
			acc.name = req.optString("sName").trim();
		}
		String phone = req.optString("sCellphone").trim();
		if (phone.equals("") || phone.equals(acc.cellphone)) {
			return answer(1, "Cadastro alterado", "0");
		}
		acc.newCellphone = phone;
		acc.code = sendCode(phone);
		return answer(1, "Confirme o novo celular com o código enviado por SMS", "1");
	}

	private String sendCode(String cellphone) {
		String code = String.valueOf(1000 + random.nextInt(9000));
		String text = "Taxion - Codigo: " + code + " - utilize o codigo para liberar seu acesso";
		smsByPhone.put(digits(cellphone), text);
		System.out.println("SMS to " + cellphone + ": " + text);
		return code;
	}

	/**********************************************************************************************
	 * Rides
	 **********************************************************************************************/

	/** 1 V new corridaId, 2 three rides already open, 4 invalid data. */
	private JSONObject getTaxiPost(Account acc, JSONObject req) throws JSONException {
		int open = 0;
		for (Ride each : rides) {
			if (each.email.equals(key(acc.email)) && isOpen(each)) {
				open++;
			}
		}
		if (open >= 3) {
			return answer(2, "Limite de corridas em aberto excedido", "");
		}
		Double lat = number(req.optString("sLat")), lng = number(req.optString("sLng"));
		Date prev = date(req.optString("sDatePrev"));
		String company = req.optString("sCompanyID").trim();
		if (req.optString("sAddress").trim().equals("")) {
			return answer(4, "Endereço não informado", "");
		} else if (lat == null || lng == null) {
			return answer(4, "Coordenadas inválidas", "");
		} else if (prev == null) {
			return answer(4, "Data prevista inválida", "");
		} else if (!company.equals("") && !business.containsKey(company)) {
			return answer(4, "Empresa não encontrada", "");
		}
		Ride r = new Ride();
		r.id = String.valueOf(nextRide++);
		r.os = String.valueOf(20000 + nextRide);
		r.email = key(acc.email);
		r.userName = acc.name;
		r.req = req;
		r.lat = lat;
		r.lng = lng;
		r.prev = prev;
		r.prog = prev.getTime() > System.currentTimeMillis() + 60000 ? "S" : "N";
		rides.add(r);
		return answer(1, "Corrida solicitada", r.id);
	}

	/**
	 * One poll of the ride. A ride due ("A", immediate or scheduled within 15 minutes) gets at its
	 * second poll the nearest free taxi within 10 km ("T"), or times out ("N") when there is none;
	 * a taxi on its way goes half of what is left toward the pickup at each poll.
	 */
	private Ride advance(Ride r) {
		boolean due = r.prog.equals("N") || r.prev.getTime() - System.currentTimeMillis() <= 15 * 60000;
		if (r.status.equals("A") && due && ++r.polls >= 2) {
			Taxi best = null;
			double min = 10;
			for (Taxi t : fleet) {
				double d = km(t.lat, t.lng, r.lat, r.lng);
				if (!t.busy && d <= min) {
					best = t;
					min = d;
				}
			}
			if (best == null) {
				r.status = "N";
			} else {
				best.busy = true;
				r.taxi = best;
				r.status = "T";
			}
		} else if (r.status.equals("T")) {
			if (km(r.taxi.lat, r.taxi.lng, r.lat, r.lng) < 0.05) {
				r.taxi.lat = r.lat;
				r.taxi.lng = r.lng;
			} else {
				r.taxi.lat += (r.lat - r.taxi.lat) / 2;
				r.taxi.lng += (r.lng - r.taxi.lng) / 2;
			}
		}
		return r;
	}

	/** Rides still open: awaiting, taxi on its way, timed out (may be renewed). */
	private static boolean isOpen(Ride r) {
		return r.status.equals("A") || r.status.equals("T") || r.status.equals("N");
	}

	private Ride lastRide(Account acc) {
		Ride last = null;
		for (Ride each : rides) {
			if (each.email.equals(key(acc.email))) {
				last = each;
			}
		}
		return last;
	}

	private Ride ride(String corridaId, Account acc) {
		for (Ride r : rides) {
			if (r.id.equals(corridaId) && (acc == null || r.email.equals(key(acc.email)))) {
				return r;
			}
		}
		return null;
	}

	private JSONObject changeRide(Account acc, JSONObject req, String from, String to, String message) throws JSONException {
		Ride r = ride(req.optString("sCorridaId"), acc);
		if (r == null || !from.contains(r.status)) {
			return answer(2, r == null ? "Corrida não encontrada" : "Operação não permitida nesta etapa da corrida", "");
		}
		r.status = to;
		r.polls = 0;
		if (to.equals("C") && r.taxi != null) {
			r.taxi.busy = false;
		}
		return answer(1, message, r.id);
	}

	private static JSONObject notFound() throws JSONException {
		return new JSONObject().put("errorNumber", "2").put("erro", "Corrida não encontrada");
	}

	private JSONObject rideInfo(Ride r) throws JSONException {
		JSONObject q = r.req, o = new JSONObject();
		String company = business.get(q.optString("sCompanyID").trim());
		o.put("errorNumber", "1").put("erro", "").put("corridaId", r.id).put("numCham", r.os)
				.put("businessName", company == null ? "" : company).put("coopName", COOP_NAME).put("coopPhone", COOP_PHONE)
				.put("passenger", q.optString("sPassenger")).put("address", q.optString("sAddress"))
				.put("addressNumber", q.optString("sAddressNumber")).put("addressComplement", q.optString("sComplement"))
				.put("neighborhood", q.optString("sNeighborhood")).put("city", q.optString("sCity"))
				.put("state", q.optString("sState")).put("reference", q.optString("sReference"))
				.put("phone_1", q.optString("sPhone1")).put("phone_2", q.optString("sPhone2"))
				.put("cellphone", q.optString("sCellphone")).put("userName", r.userName)
				.put("destiny", q.optString("sDestination")).put("voucher", q.optString("sVoucher"))
				.put("payment", q.optString("sPayment")).put("cc", q.optString("sCC"))
				.put("registration", q.optString("sRegistration")).put("flgStatus", r.status)
				.put("previsionDate", q.optString("sDatePrev")).put("solicityDate", q.optString("sQTRSolic"))
				.put("pA", "").put("prog", r.prog).put("lat", decimal(r.lat)).put("lng", decimal(r.lng))
				.put("dataGPS", new SimpleDateFormat(DATE).format(new Date()));
		Taxi t = r.taxi;
		// Minutes to the pickup at 30 km/h
		o.put("titulo", t == null ? "" : t.id).put("placa", t == null ? "" : t.plate)
				.put("driversName", t == null ? "" : t.driver).put("m_phone_1", t == null ? "" : t.phone)
				.put("latVtr", t == null ? "0" : decimal(t.lat)).put("lngVtr", t == null ? "0" : decimal(t.lng))
				.put("time", t == null ? "" : (int) Math.ceil(km(t.lat, t.lng, r.lat, r.lng) * 2) + " min");
		return o;
	}

	private JSONArray getLastCorrida(Account acc) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = rides.size() - 1; i >= 0 && list.length() < 20; i--) {
			Ride r = rides.get(i);
			if (r.email.equals(key(acc.email))) {
				list.put(new JSONObject().put("errorNumber", "1").put("corridaId", r.id)
						.put("address", r.req.optString("sAddress")).put("addressNumber", r.req.optString("sAddressNumber"))
						.put("neighborhood", r.req.optString("sNeighborhood")).put("city", r.req.optString("sCity"))
						.put("reference", r.req.optString("sReference")).put("destiny", r.req.optString("sDestination"))
						.put("solicityDate", r.req.optString("sQTRSolic")).put("previsionDate", r.req.optString("sDatePrev"))
						.put("erro", "").put("prog", r.prog));
			}
		}
		return list;
	}

	/** Businesses whose name holds the filter (case and accents ignored) or whose code is it. */
	private JSONArray getListBusinessName(String filter) throws JSONException {
		JSONArray list = new JSONArray();
		for (Map.Entry<String, String> e : business.entrySet()) {
			if (plain(e.getValue()).contains(plain(filter.trim())) || e.getKey().equals(filter.trim())) {
				list.put(new JSONObject().put("C", e.getKey()).put("F", e.getValue()));
			}
		}
		String text = list.length() == 0 ? "Nenhuma empresa encontrada" : list.length() + " empresa(s) encontrada(s)";
		return list.put(new JSONObject().put("C", "0").put("F", text));
	}

	private JSONArray getVtrsPerimeter(JSONObject req) throws JSONException {
		JSONArray list = new JSONArray();
		Double lat = number(req.optString("sLat")), lng = number(req.optString("sLng"));
		for (Taxi t : fleet) {
			if (lat != null && lng != null && km(t.lat, t.lng, lat, lng) <= 5) {
				list.put(new JSONObject().put("Lat", decimal(t.lat)).put("Lng", decimal(t.lng)).put("Status", t.busy ? "S" : "N"));
			}
		}
		return list;
	}

	/**********************************************************************************************
	 * Favourites
	 **********************************************************************************************/

	/** Favourites changed and ids deleted since sDateSync (all favourites when it is empty). */
	private JSONObject getFavorits(Account acc, JSONObject req) throws JSONException {
		Date sync = date(req.optString("sDateSync"));
		long since = sync == null ? 0 : sync.getTime();
		JSONArray list = new JSONArray();
		for (Favorite f : acc.favorites) {
			if (f.changed >= since) {
				list.put(new JSONObject(f.data.toString()).put("favoritoID", f.id));
			}
		}
		StringBuilder deleted = new StringBuilder();
		for (Map.Entry<String, Long> e : acc.deleted.entrySet()) {
			if (sync != null && e.getValue() >= since) {
				deleted.append(deleted.length() == 0 ? "" : ",").append(e.getKey());
			}
		}
		return new JSONObject().put("cFavoritosList", list).put("dataSync", new SimpleDateFormat(DATE).format(new Date()))
				.put("cFavoritosIDList", deleted.toString());
	}

	private JSONObject setInsertListFavorits(Account acc, JSONObject req) throws JSONException {
		JSONArray list = req.optJSONArray("cFavoritosList");
		if (list == null || list.length() == 0) {
			return answer(4, "Nenhum favorito recebido", "");
		}
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < list.length(); i++) {
			Favorite f = new Favorite();
			f.id = nextFavorite++;
			f.data = new JSONObject();
			for (String k : FAVORITE_KEYS) {
				f.data.put(k, list.getJSONObject(i).optString(k));
			}
			f.changed = now();
			acc.favorites.add(f);
			ids.append(i == 0 ? "" : ",").append(f.id);
		}
		return answer(1, "Favoritos gravados", ids.toString());
	}

	/** V: the ids asked for that are deleted now (or were before). */
	private JSONObject setDeleteFavorits(Account acc, JSONObject req) throws JSONException {
		StringBuilder ids = new StringBuilder();
		for (String text : req.optString("cFavoritosIDList").split(",")) {
			String id = text.trim();
			Favorite found = null;
			for (Favorite f : acc.favorites) {
				if (String.valueOf(f.id).equals(id)) {
					found = f;
				}
			}
			if (found != null) {
				acc.favorites.remove(found);
				acc.deleted.put(id, now());
			}
			if (acc.deleted.containsKey(id)) {
				ids.append(ids.length() == 0 ? "" : ",").append(id);
			}
		}
		return answer(1, "Favoritos excluídos", ids.toString());
	}

	/**********************************************************************************************
	 * Geocoding
	 **********************************************************************************************/

	/** GET ?latlng=lat,lng: the nearest point of streets.txt within 2 km, in Google's shape. */
	private void googleGeocode(HttpExchange ex) throws Exception {
		// Only the latlng parameter is read; key, language and result_type are ignored, so no
		// request is refused here, whereas Google's Geocoding API answers REQUEST_DENIED without a
		// valid key.
		String latlng = "";
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith("latlng=")) {
				latlng = URLDecoder.decode(pair.substring(7), "UTF-8");
			}
		}
		String[] ll = latlng.split(",");
		// A missing or malformed latlng ends as ZERO_RESULTS here; Google's API answers
		// INVALID_REQUEST for it.
		String[] s = ll.length == 2 ? nearest(number(ll[0]), number(ll[1])) : null;
		JSONArray results = new JSONArray();
		// At most one result comes back, the nearest streets.txt point within 2 km, with one type
		// per component and no place_id; Google's reverse geocoding can return several results and
		// lists more types per component, such as political.
		if (s != null) {
			JSONArray components = new JSONArray().put(component(s[3], s[3], "street_number"))
					.put(component(s[2], s[2], "route")).put(component(s[4], s[4], "sublocality"))
					.put(component(s[5], s[5], "locality")).put(component(s[6], s[6], "administrative_area_level_1"))
					.put(component("Brasil", "BR", "country"));
			JSONObject location = new JSONObject().put("lat", Double.parseDouble(s[0])).put("lng", Double.parseDouble(s[1]));
			results.put(new JSONObject()
					.put("formatted_address", s[2] + ", " + s[3] + " - " + s[4] + ", " + s[5] + " - " + s[6] + ", Brasil")
					.put("address_components", components).put("geometry", new JSONObject().put("location", location)));
		}
		reply(ex, new JSONObject().put("status", s == null ? "ZERO_RESULTS" : "OK").put("results", results));
	}

	private static JSONObject component(String longName, String shortName, String type) throws JSONException {
		return new JSONObject().put("long_name", longName).put("short_name", shortName).put("types", new JSONArray().put(type));
	}

	/** POST {latitude, longitude}: the nearest point within 2 km, or 404. */
	private void mapLinkGeocode(HttpExchange ex, JSONObject req) throws Exception {
		String[] s = nearest(number(req.optString("latitude")), number(req.optString("longitude")));
		if (s == null) {
			send(ex, 404, "text/plain", "Endereço não encontrado");
		} else {
			reply(ex, new JSONObject().put("rua", s[2]).put("numero", s[3]).put("bairro", s[4]).put("cidade", s[5]).put("estado", s[6]));
		}
	}

	private String[] nearest(Double lat, Double lng) {
		String[] best = null;
		double min = 2;
		for (String[] s : streets) {
			double d = lat == null || lng == null ? 99 : km(Double.parseDouble(s[0]), Double.parseDouble(s[1]), lat, lng);
			if (d <= min) {
				best = s;
				min = d;
			}
		}
		return best;
	}

	/**********************************************************************************************
	 * Helpers
	 **********************************************************************************************/

	private static List<String[]> readData(String name) throws IOException {
		List<String[]> lines = new ArrayList<String[]>();
		BufferedReader in = new BufferedReader(new InputStreamReader(
				StubServer.class.getResourceAsStream("/stubdata/" + name), StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.trim().equals("") && !line.startsWith("#")) {
				lines.add(line.split(";"));
			}
		}
		in.close();
		return lines;
	}

	/** Great-circle distance in km. */
	private static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** Coordinate text with a point or a comma as decimal separator; null when it is not a number. */
	private static Double number(String text) {
		try {
			return Double.valueOf(text.trim().replace(',', '.'));
		} catch (Exception e) {
			return null;
		}
	}

	private static String decimal(double value) {
		return String.format(Locale.US, "%.6f", value);
	}

	private static Date date(String text) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(DATE);
			format.setLenient(false);
			return format.parse(text);
		} catch (Exception e) {
			return null;
		}
	}

	/** Now in whole seconds, as the sync dates carry it. */
	private static long now() {
		return System.currentTimeMillis() / 1000 * 1000;
	}

	private static String b64(String text) {
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}

	private static String key(String email) {
		return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
	}

	private static String digits(String phone) {
		return phone == null ? "" : phone.replaceAll("[^0-9]", "");
	}

	private static String plain(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}
}
