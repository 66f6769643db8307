/*
 * Tests the ranking screen against a small HTTP server started on a free local port, which records
 * every request it gets. That server always answers with two full pages of made-up rows and a
 * place of 3. Row 1 echoes the uploaded name and score. The first test runs first by @Order and
 * fills the local score store that later tests build on. Each test reaches the ranking through
 * endGame, then drives it with soft keys and digits and waits on RankingScreen's static state
 * numbers.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.sun.net.httpserver.HttpServer;

/**
 * Only the first test has an order; the others get JUnit's default order and so run after it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RankingTest {
	private static final String PHONE = "13800000000";
	private static HttpServer server;
	private static String host;
	/** The requests the server got, their parameters URL-decoded. */
	private static final BlockingQueue<Map<String, String>> requests = new LinkedBlockingQueue<>();

	/** Answers as the score server: pagesize rows of the asked page, two pages, and the player third. */
	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which host then carries to the game.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/integral/", exchange -> {
			Map<String, String> p = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] nameValue = pair.split("=", 2);
				// The limit of 2 keeps any '=' inside a value, and decoding lets the tests compare
				// names that hold '&', '=' or spaces.
				p.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
			requests.add(p);
			int size = Integer.parseInt(p.get("pagesize"));
			// An upload is always answered with page 1.
			int page = "upload".equals(p.get("type")) ? 1 : Integer.parseInt(p.get("page"));
			// The body is "page|2", then one "$rank|name|score" row for each place of the page,
			// then a place of 3. With pagesize 5, page 2 holds ranks 6 to 10.
			StringBuilder body = new StringBuilder("<SUCCESS>1</SUCCESS><HIGHSCORE>" + page + "|2");
			for (int rank = (page - 1) * size + 1; rank <= page * size; rank++) {
				body.append('$').append(rank).append('|').append(rank == 1 ? p.getOrDefault("realname", "名")
						: "名" + rank).append('|').append(rank == 1 ? p.getOrDefault("integral", "900") : "" + (900 - rank));
			}
			byte[] bytes = body.append("</HIGHSCORE><YOURPLACE>3|</YOURPLACE>").toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		host = "127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop(0);
	}

	@Test
	@Order(1)
	void savedScoresAreListedByScoreTwentyAtMostAndTheNameIsKept() throws Exception {
		GameCanvas canvas = Phone.menu();
		GameCanvas.endGame(300);
		// 5 opens the name form. After the name is entered, the left soft key (-6) saves and shows
		// the local list, state 4.
		key(canvas, Canvas.KEY_NUM5);
		answerForm("甲");
		key(canvas, -6);
		Phone.await(() -> RankingScreen.state == 4);
		assertArrayEquals(new String[] { "1", "甲", "300" }, (String[]) RankingScreen.localRecords.elementAt(0));
		key(canvas, -7);
		Phone.await(() -> GameCanvas.screenState == GameCanvas.STATE_MENU);

		// Writes a full table of 20 rows to record 1 of the game's store, as a count followed by
		// rank, name and score strings. The scores run from 1000 down to 50 in steps of 50.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeInt(20);
		for (int i = 0; i < 20; i++) {
			data.writeUTF("" + (i + 1));
			data.writeUTF("n" + i);
			data.writeUTF("" + (1000 - 50 * i));
		}
		RecordStore.openRecordStore("jcgame", true).setRecord(1, bytes.toByteArray(), 0, bytes.size());
		RankingScreen.userName = "";
		// 420 falls between 450 and 400, so it takes place 13. The list stays at 20 rows: n19's 50
		// drops off and n18's 100 becomes row 20.
		GameCanvas.endGame(420);
		// userName was cleared just before, so the name here must come back from storage.
		assertEquals("甲", RankingScreen.userName);
		key(canvas, -6);
		Phone.await(() -> RankingScreen.state == 4);
		assertEquals(20, RankingScreen.localRecords.size());
		assertArrayEquals(new String[] { "13", "甲", "420" }, (String[]) RankingScreen.localRecords.elementAt(12));
		assertArrayEquals(new String[] { "20", "n18", "100" }, (String[]) RankingScreen.localRecords.elementAt(19));
	}

	@Test
	void nameFormBackKeepsTheNameAndPhoneModeSetsThePhone() {
		GameCanvas canvas = Phone.menu();
		RankingScreen.userName = "乙";
		NameInputForm form = new NameInputForm();
		form.show(true);
		form.field.setString("丙");
		// Back discards the typed text and returns the display to the canvas.
		form.commandAction(form.backCommand, form.form);
		assertEquals("乙", RankingScreen.userName);
		Phone.await(() -> Display.getDisplay(GameMidlet.instance).getCurrent() == canvas);
		// Phone mode stores what was entered as phoneInput and leaves the name untouched.
		form.show(false);
		form.field.setString(PHONE);
		form.commandAction(form.okCommand, form.form);
		assertEquals(PHONE, RankingScreen.phoneInput);
		assertEquals("乙", RankingScreen.userName);
	}

	@Test
	void queryByPhoneShowsTheOnlineRankingAndItsNextPage() throws Exception {
		GameCanvas canvas = localList(100, "丁", host);
		key(canvas, -6);
		// From the local list, -6, then 2 (up), then -6 selects the query item, state 0. 5 then
		// asks for the phone number.
		key(canvas, Canvas.KEY_NUM2);
		key(canvas, -6);
		Phone.await(() -> RankingScreen.state == 0);
		key(canvas, Canvas.KEY_NUM5);
		answerForm(PHONE);
		requests.clear();
		key(canvas, -6);
		Map<String, String> request = requests.poll(10, TimeUnit.SECONDS);
		assertEquals(Map.of("type", "query", "gameid", "jcgame", "pagesize", "" + RankingScreen.rowsPerPage,
				"page", "1", "mobile", PHONE), request);
		Phone.await(() -> RankingScreen.state == 3);
		assertEquals(RankingScreen.rowsPerPage, RankingScreen.records.size());
		assertEquals(1, RankingScreen.pageIndex);
		assertEquals(2, RankingScreen.pageCount);
		assertEquals("您在网上的排名为第3名", RankingScreen.rankText);

		// Down (8) asks for page 2, and its rows are added after page 1's, doubling the list.
		key(canvas, Canvas.KEY_NUM8);
		assertEquals("2", requests.poll(10, TimeUnit.SECONDS).get("page"));
		Phone.await(() -> RankingScreen.state == 3 && RankingScreen.records.size() == 2 * RankingScreen.rowsPerPage);
		assertEquals(2, RankingScreen.pageIndex);
	}

	@Test
	void uploadSendsTheBestLocalScoreWithItsWholeNameAndShowsTheRanking() throws Exception {
		// '&', '=' and a space check that the name reaches the server whole and encoded.
		String name = "甲&乙=丙 x";
		GameCanvas canvas = localList(5000, name, host);
		RankingScreen.phoneInput = PHONE;
		key(canvas, -6);
		// Here down (8) selects the upload item, state 2, and the next -6 sends the best local
		// score.
		key(canvas, Canvas.KEY_NUM8);
		key(canvas, -6);
		Phone.await(() -> RankingScreen.state == 2);
		requests.clear();
		key(canvas, -6);
		Map<String, String> request = requests.poll(10, TimeUnit.SECONDS);
		assertEquals("upload", request.get("type"));
		assertEquals("5000", request.get("integral"));
		assertEquals(name, request.get("realname"));
		assertEquals(PHONE, request.get("mobile"));
		Phone.await(() -> RankingScreen.state == 3);
		assertArrayEquals(new String[] { "1", name, "5000" }, (String[]) RankingScreen.records.elementAt(0));
	}

	@Test
	void withNoServerTheErrorScreenShowsAndFiveLeadsToTheMenu() throws Exception {
		int port;
		// The socket is closed before use, so nothing listens on that port and the query fails
		// with error 1.
		try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		GameCanvas canvas = localList(50, "戊", "127.0.0.1:" + port);
		RankingScreen.phoneInput = PHONE;
		key(canvas, -6);
		key(canvas, Canvas.KEY_NUM2);
		key(canvas, -6);
		Phone.await(() -> RankingScreen.state == 0);
		key(canvas, -6);
		Phone.await(() -> RankingScreen.errorCode == 1);
		// 5 on the error screen returns to the menu and resets errorCode.
		key(canvas, Canvas.KEY_NUM5);
		Phone.await(() -> GameCanvas.screenState == GameCanvas.STATE_MENU);
		assertEquals(0, RankingScreen.errorCode);
	}

	/** A game ended with points, its score saved under name: the local list, its server at host. */
	private static GameCanvas localList(int points, String name, String host) {
		GameCanvas canvas = Phone.menu();
		GameCanvas.endGame(points);
		RankingScreen.session.host = host;
		RankingScreen.userName = name;
		// -6 on the first ranking screen shows the local list, state 4.
		key(canvas, -6);
		Phone.await(() -> RankingScreen.state == 4);
		return canvas;
	}

	/** A key for the ranking, then the frames that it takes to handle it. */
	private static void key(GameCanvas canvas, int keyCode) {
		Phone.press(canvas, keyCode);
		// Three test frames of 90 ms each cover more than three 80 ms game frames, enough for a
		// key to be read and handled.
		Phone.frames(3);
	}

	/** Types text into the input form that the ranking shows, and takes it with its OK command. */
	private static void answerForm(String text) {
		// The ranking creates the form on the game thread, so the test waits until it exists.
		Phone.await(() -> RankingScreen.controller.form != null);
		NameInputForm form = RankingScreen.controller;
		form.field.setString(text);
		form.commandAction(form.okCommand, form.form);
	}
}
