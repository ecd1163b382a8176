/*
 * Stand-in for the payment gateway server, not part of the SDK: the real server can't be had here.
 * A WebSocket server on a loopback port that reads the SDK's two request shapes (<d act="wmN"> documents and
 * SOAP envelopes), decodes them with the SDK's own Codec and answers from the merchants it was given and the
 * sessions and transactions it keeps in memory.
 */
package gateway;

import com.mivanor.wisepad.sdk.Data.GatewayConfig;
import com.mivanor.wisepad.sdk.Manager.codec.Codec;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StandInGateway extends WebSocketServer {

	// the day of a sale, as the gateway shows it and as the SDK's calls name it
	public static final String DAY = "dd/MM/yy";

	static final class Merchant {
		String userId, password, firstName, terminalId;
		boolean passwordChanged = false;
	}

	static final class Session {
		String referenceId, token;
		Merchant merchant;
	}

	public static final class Sale {
		Merchant merchant;
		public String kind, standId, rrn, authCode, voucherNo, invoiceNo, day, amount;
		public String cashAmount = "", last4 = "", cardHolder = "", notes = "", receipt = "", chequeNo = "";
		public String status = "Approved";
		public boolean preAuth = false, confirmed = false;
		public byte[] signature = null;
	}

	// one request as read: the session's two header fields, the decoded payload's fields and the key to answer under
	static final class Request {
		String act, referenceId, token, key, image = "";
		Map<String, String> fields = new HashMap<String, String>();
		byte[] imageBytes = null;
		Session session;
	}

	private final Map<String, Merchant> merchants = new HashMap<String, Merchant>();
	private final Map<String, Session> sessions = new HashMap<String, Session>();
	private final List<Sale> sales = new ArrayList<Sale>();
	private final SecureRandom random = new SecureRandom();
	private final CountDownLatch started = new CountDownLatch(1);
	private int nextNumber = 100001;

	public StandInGateway(int port) {
		super(new InetSocketAddress("127.0.0.1", port));
		setReuseAddr(true);
	}

	public synchronized void addMerchant(String userId, String password, String firstName) {
		Merchant merchant = new Merchant();
		merchant.userId = userId;
		merchant.password = password;
		merchant.firstName = firstName;
		merchant.terminalId = String.format("T%07d", merchants.size() + 1);
		merchants.put(userId, merchant);
	}

	// starts on the port given (0: any free one) and returns the address to put in GatewayConfig.gatewayUrl
	public String startAndWait() throws InterruptedException {
		start();
		started.await(10, TimeUnit.SECONDS);
		return "ws://127.0.0.1:" + getPort() + "/";
	}

	// the sales it holds, newest last, for whoever wants to look
	public synchronized List<Sale> sales() {
		return new ArrayList<Sale>(sales);
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket connection, ClientHandshake handshake) {
		connection.send("connected");
	}

	@Override
	public void onMessage(WebSocket connection, String message) {
		connection.send(answer(message, null));
	}

	// a binary frame: the act (4 bytes), the document's length (4 digits), the document, then an image
	@Override
	public void onMessage(WebSocket connection, ByteBuffer frame) {
		byte[] bytes = new byte[frame.remaining()];
		frame.get(bytes);
		int length = Integer.parseInt(new String(bytes, 4, 4));
		byte[] image = new byte[bytes.length - 8 - length];
		System.arraycopy(bytes, 8 + length, image, 0, image.length);
		connection.send(answer(new String(bytes, 8, length), image));
	}

	@Override
	public void onClose(WebSocket connection, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket connection, Exception error) {
	}

	private synchronized String answer(String message, byte[] image) {
		Request request = new Request();
		request.imageBytes = image;
		try {
			Element root = parse(message);
			if (root.getTagName().equals("d")) {
				request.act = root.getAttribute("act");
				Element header = child(root, "a");
				read(request, text(header, "b"), text(header, "d"), text(child(root, "b"), "c"));
				request.image = text(header, "e");
				return handle(request);
			}
			Element call = (Element) root.getElementsByTagName("p1").item(0).getParentNode();
			request.act = call.getTagName();
			Element document = parse(call.getTextContent());
			Element header = child(document, "mt1");
			read(request, text(header, "t1"), text(header, "t3"), text(child(document, "mt2"), "t1"));
			String result = handle(request).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"
					+ "<" + request.act + "Response xmlns=\"MSWIPEGATEWAY\"><" + request.act + "Result>" + result + "</" + request.act
					+ "Result></" + request.act + "Response></soap12:Body></soap12:Envelope>";
		} catch (Exception e) {
			return "false,The gateway could not read the request.";
		}
	}

	private void read(Request request, String referenceId, String token, String payload) throws Exception {
		request.referenceId = Codec.process(referenceId, 1, 0);
		request.token = token.length() == 0 ? "" : Codec.process(token, 1, 0);
		for (Node field = parse(Codec.process(payload, 2, 0)).getFirstChild(); field != null; field = field.getNextSibling()) {
			request.fields.put(field.getNodeName(), field.getTextContent());
		}
		request.key = request.token;
		request.session = sessions.get(request.token);
	}

	private String handle(Request request) throws Exception {
		if (request.act.equals("wm24")) {
			return logIn(request);
		}
		if (request.session == null || !request.session.referenceId.equals(request.referenceId)) {
			return "false,Invalid session, please log in again.";
		}
		Merchant merchant = request.session.merchant;
		Map<String, String> fields = request.fields;
		String act = request.act;
		if (act.equals("wm5")) {
			return changePassword(request, merchant);
		}
		if (act.equals("wm32")) {
			Sale last = null;
			for (Sale sale : salesOf(merchant, null)) {
				last = sale;
			}
			if (last == null) {
				return reply(request, "<de><ErrMsg>No transaction found for this merchant.</ErrMsg></de>");
			}
			return reply(request, "<de>" + tags("t", last.day, last.cardHolder, last.last4, last.amount, last.kind,
					last.notes, last.voucherNo, last.authCode, last.rrn, last.standId, last.status, last.status, merchant.userId,
					merchant.terminalId, "000001") + "</de>");
		}
		return handleSale(request, merchant, fields, act);
	}

	private String logIn(Request request) throws Exception {
		Merchant merchant = merchants.get(request.referenceId);
		String password = value(request.fields, "a");
		if (merchant == null || !merchant.password.equals(password)) {
			return "false,Invalid user id or password.";
		}
		Session session = new Session();
		session.merchant = merchant;
		session.referenceId = "R" + digits(9);
		session.token = code(12);
		sessions.put(session.token, session);
		request.key = password;
		return reply(request, "<zz><a>true</a><b>" + (merchant.passwordChanged ? "True" : "False") + "</b><c>" + merchant.firstName
				+ "</c><e>" + session.referenceId + "</e><i>INR</i><j>" + session.token + "</j></zz>");
	}

	// the controller's order: t2 holds the new password, t3 the current one
	private String changePassword(Request request, Merchant merchant) throws Exception {
		String newPassword = value(request.fields, "t2");
		if (!merchant.password.equals(value(request.fields, "t3"))) {
			return reply(request, "<de><t1>false</t1><t2>The current password is not correct.</t2></de>");
		}
		if (newPassword.length() < 6 || newPassword.length() > 10) {
			return reply(request, "<de><t1>false</t1><t2>The new password should have 6 to 10 characters.</t2></de>");
		}
		merchant.password = newPassword;
		merchant.passwordChanged = true;
		return reply(request, "<de><t1>true</t1><t2>Your password has been changed.</t2><t3>" + request.token + "</t3></de>");
	}

	private String handleSale(Request request, Merchant merchant, Map<String, String> fields, String act) throws Exception {
		if (act.equals("wm7") || act.equals("wm54")) {
			// a swiped card: fields in the order the controller passes them
			Sale sale = newSale(merchant, "Card", value(fields, "i"));
			if (sale == null) {
				return "false,Invalid amount.";
			}
			sale.preAuth = act.equals("wm54");
			sale.last4 = value(fields, "e").split("\\|")[0];
			sale.cardHolder = value(fields, "d");
			sale.receipt = value(fields, "c");
			sale.notes = value(fields, "l");
			sale.cashAmount = value(fields, "s");
			return reply(request, "<zz><a>true</a><d>" + sale.standId + "</d><e>" + sale.rrn + "</e><f>" + sale.authCode + "</f><g>"
					+ sale.day + "</g><m>" + merchant.userId + "</m><n>" + merchant.terminalId + "</n><o>000001</o></zz>");
		}
		if (act.equals("wm8") || act.equals("wm55")) {
			// a chip card: fields in the order the controller passes them; an expired card is declined with code 54
			Sale sale = newSale(merchant, "Card", value(fields, "f"));
			if (sale == null) {
				return "false,Invalid amount.";
			}
			sale.preAuth = act.equals("wm55");
			sale.last4 = value(fields, "d");
			sale.cardHolder = value(fields, "c");
			sale.receipt = value(fields, "b");
			sale.notes = value(fields, "i");
			sale.cashAmount = value(fields, "u");
			String expiry = value(fields, "e");
			if (expiry.compareTo(new SimpleDateFormat("yyMM").format(new Date())) < 0) {
				sale.status = "Declined";
				return reply(request, "<zz><a>true</a><b>54</b><d>" + sale.standId + "</d></zz>");
			}
			return reply(request, "<zz><a>true</a><b>00</b><d>" + sale.standId + "</d><e>" + sale.rrn + "</e><f>" + sale.authCode
					+ "</f><g>" + sale.day + "</g><h>8A023030</h><i>" + expiry + "</i><j>CHIP</j><k>" + sale.authCode + "</k><r>"
					+ merchant.userId + "</r><s>" + merchant.terminalId + "</s><t>000001</t></zz>");
		}
		if (act.equals("wm4")) {
			Sale sale = newSale(merchant, value(fields, "g"), value(fields, "e"));
			if (sale == null) {
				return "false,Invalid amount.";
			}
			sale.receipt = value(fields, "b");
			sale.notes = value(fields, "f");
			sale.chequeNo = value(fields, "i");
			return reply(request, "<zz><a>" + sale.invoiceNo + "</a><b>" + merchant.userId + "</b><c>" + merchant.terminalId + "</c><d>"
					+ sale.voucherNo + "</d><e>" + sale.day + "</e></zz>");
		}
		if (act.equals("wm48")) {
			// the confirmation of a transaction, with the card sale's signature when one comes along
			Sale sale = find(merchant, null, value(fields, "d"), null, null);
			if (sale == null) {
				return "false,No transaction with that stand id.";
			}
			if (request.imageBytes != null) {
				sale.signature = request.imageBytes;
			}
			sale.confirmed = true;
			return reply(request, "<zz><a>true</a><b>Y</b></zz>");
		}
		if (act.equals("wm45")) {
			for (Sale sale : salesOf(merchant, "Cash")) {
				if (sale.invoiceNo.equals(value(fields, "b")) && sale.voucherNo.equals(value(fields, "c"))) {
					sale.signature = Base64.getDecoder().decode(request.image);
					return reply(request, "<zz><a>true</a></zz>");
				}
			}
			return "false,No cash sale with that invoice and voucher.";
		}
		if (act.equals("wm52")) {
			Sale sale = find(merchant, "Approved", value(fields, "e"), value(fields, "c"), value(fields, "d"));
			if (sale == null) {
				return "false,No approved sale to reverse.";
			}
			sale.status = "Reversed";
			return reply(request, "<zz><a>true</a><c>The sale was reversed.</c></zz>");
		}
		if (act.equals("wm39")) {
			if (find(merchant, null, value(fields, "t4"), value(fields, "t2"), value(fields, "t3")) == null) {
				return "false,No sale matches the receipt request.";
			}
			return reply(request, "<de><t1>true</t1></de>");
		}
		if (act.equals("wm17") || act.equals("wm59")) {
			// the sale to void or refund, by its day, amount and card
			List<Sale> found = open(merchant, false, value(fields, "d"), value(fields, "c"), value(fields, "b"));
			if (found.isEmpty()) {
				return "false,No sale matches that date, amount and card.";
			}
			Sale sale = found.get(0);
			return reply(request, "<zz><a>" + sale.day + "</a><b>" + sale.last4 + "</b><c>" + sale.amount + "</c><f>" + sale.standId
					+ "</f><g>" + sale.voucherNo + "</g><h>" + sale.authCode + "</h><i>" + sale.rrn + "</i></zz>");
		}
		if (act.equals("wm51") || act.equals("wm60") || act.equals("wm57")) {
			// void, refund or pre-auth completion of the sale named by its stand id and voucher
			Sale sale = find(merchant, "Approved", value(fields, "e"), value(fields, "c"), value(fields, "d"));
			if (sale == null || !sale.voucherNo.equals(value(fields, "f")) || sale.preAuth != act.equals("wm57")) {
				return "false,No open sale matches that stand id and voucher.";
			}
			sale.status = act.equals("wm51") ? "Voided" : act.equals("wm60") ? "Refunded" : "Completed";
			return reply(request, "<zz><a>true</a><d>" + sale.standId + "</d><g>" + sale.day + "</g></zz>");
		}
		if (act.equals("wm56")) {
			StringBuilder found = new StringBuilder();
			for (Sale sale : open(merchant, true, value(fields, "t4"), value(fields, "t3"), value(fields, "t2"))) {
				found.append("<mt1>").append(tags("t", sale.day, sale.last4, sale.amount, sale.notes, sale.receipt, sale.standId,
						sale.voucherNo, sale.authCode, sale.rrn, sale.invoiceNo)).append("</mt1>");
			}
			return list(request, found, "record not found");
		}
		if (act.equals("wm33") || act.equals("wm34")) {
			String kind = act.equals("wm33") ? "Card" : value(fields, "t4");
			StringBuilder found = new StringBuilder();
			for (Sale sale : salesOf(merchant, kind)) {
				found.append("<mt1>").append(kind.equals("Card")
						? tags("t", sale.day, sale.last4, sale.amount, sale.preAuth ? "PreAuth" : "Sale", sale.notes, sale.receipt,
								sale.standId, sale.voucherNo, sale.authCode, sale.rrn, sale.status, sale.status)
						: tags("t", sale.day, sale.amount, sale.kind, sale.invoiceNo, sale.voucherNo, sale.notes, sale.chequeNo)).append("</mt1>");
			}
			return list(request, found, "record not found");
		}
		if (act.equals("wm36") || act.equals("wm37")) {
			// the day's sales of a kind: count and total of those that stand, and of the voided ones
			String day = value(fields, "t2");
			String kind = act.equals("wm36") ? "Card" : value(fields, "t3");
			BigDecimal total = BigDecimal.ZERO, voided = BigDecimal.ZERO;
			int count = 0, voids = 0;
			for (Sale sale : salesOf(merchant, kind)) {
				if (!sale.day.equals(day)) {
					continue;
				}
				if (sale.status.equals("Voided")) {
					voided = voided.add(new BigDecimal(sale.amount));
					voids++;
				} else if (sale.status.equals("Completed") || sale.status.equals("Approved") && !sale.preAuth) {
					total = total.add(new BigDecimal(sale.amount));
					count++;
				}
			}
			if (count + voids == 0) {
				return reply(request, "<de><ErrMsg>" + (kind.equals("Card") ? "no data found" : "record not found") + "</ErrMsg></de>");
			}
			return reply(request, "<de>" + tags("t", day, total.setScale(2).toPlainString(), String.valueOf(count),
					voided.setScale(2).toPlainString(), String.valueOf(voids)) + "</de>");
		}
		return "false,Unknown request " + act + ".";
	}

	// the merchant's approved card sales (or open pre-auths) of that day, amount and card
	private List<Sale> open(Merchant merchant, boolean preAuth, String day, String amount, String last4) {
		List<Sale> found = new ArrayList<Sale>();
		for (Sale sale : salesOf(merchant, "Card")) {
			if (sale.preAuth == preAuth && sale.status.equals("Approved") && sale.day.equals(day)
					&& sale.amount.equals(amount(amount)) && sale.last4.equals(last4)) {
				found.add(sale);
			}
		}
		return found;
	}

	// a <de> list of records, or the error text that the SDK's parser reads as "none found"
	private String list(Request request, StringBuilder records, String notFound) throws Exception {
		return reply(request, "<de>" + (records.length() == 0 ? "<ErrMsg>" + notFound + "</ErrMsg>" : records.toString()) + "</de>");
	}

	// a new sale of a valid amount, kept; null for an invalid amount
	private Sale newSale(Merchant merchant, String kind, String amount) {
		String normalized = amount(amount);
		if (normalized == null) {
			return null;
		}
		Sale sale = new Sale();
		sale.merchant = merchant;
		sale.kind = kind;
		sale.amount = normalized;
		sale.standId = String.valueOf(nextNumber++);
		sale.voucherNo = String.valueOf(nextNumber++);
		sale.invoiceNo = "INV" + sale.standId;
		sale.rrn = digits(12);
		sale.authCode = digits(6);
		sale.day = new SimpleDateFormat(DAY).format(new Date());
		sales.add(sale);
		return sale;
	}

	// the amount with two decimals, or null when it is not a positive number
	private static String amount(String amount) {
		try {
			BigDecimal value = new BigDecimal(amount.trim());
			return value.signum() > 0 ? value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() : null;
		} catch (Exception e) {
			return null;
		}
	}

	// the merchant's sale with this stand id, status, amount and card; a null condition is not checked
	private Sale find(Merchant merchant, String status, String standId, String amount, String last4) {
		for (Sale sale : salesOf(merchant, null)) {
			if (sale.standId.equals(standId) && (status == null || sale.status.equals(status))
					&& (amount == null || sale.amount.equals(amount(amount))) && (last4 == null || sale.last4.equals(last4))) {
				return sale;
			}
		}
		return null;
	}

	private List<Sale> salesOf(Merchant merchant, String kind) {
		List<Sale> found = new ArrayList<Sale>();
		for (Sale sale : sales) {
			if (sale.merchant == merchant && (kind == null || sale.kind.equals(kind))) {
				found.add(sale);
			}
		}
		return found;
	}

	// codes a reply document with codec 2 under the key that the request was coded with
	private String reply(Request request, String document) throws Exception {
		GatewayConfig.merchantId = request.key;
		return Codec.process(document, 2, 1);
	}

	private static String tags(String prefix, String... values) {
		StringBuilder xml = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			String tag = prefix + (i + 1);
			String value = values[i] == null ? "" : values[i].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
			xml.append("<").append(tag).append(">").append(value).append("</").append(tag).append(">");
		}
		return xml.toString();
	}

	private static String value(Map<String, String> fields, String name) {
		return fields.containsKey(name) ? fields.get(name) : "";
	}

	private String digits(int count) {
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < count; i++) {
			digits.append(random.nextInt(10));
		}
		return digits.toString();
	}

	private String code(int count) {
		String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < count; i++) {
			code.append(alphabet.charAt(random.nextInt(alphabet.length())));
		}
		return code.toString();
	}

	private static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	private static Element child(Element parent, String name) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeName().equals(name)) {
				return (Element) node;
			}
		}
		return null;
	}

	private static String text(Element parent, String name) {
		Element element = parent == null ? null : child(parent, name);
		return element == null ? "" : element.getTextContent();
	}
}
