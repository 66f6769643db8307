/*
 * Exercises the game inside the headless emulator that Phone starts once for the whole test run.
 * The tests cover the first screen, the sound item and its stored setting, a record write that
 * fails, switching tracks right after a stop request, the contents of the shipped level, map cell
 * values, mirrored drawing, and the hand-off from endGame to the ranking and back. Because the
 * game state is static and shared, most tests first move the game to a known screen through Phone.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

class GameTest {
	@Test
	void startShowsTheCanvasOnTheMenu() {
		GameCanvas canvas = Phone.start();
		// The canvas is shown asynchronously, so the test polls frame by frame until it is
		// current.
		Phone.await(() -> Display.getDisplay(GameMidlet.instance).getCurrent() == canvas);
		assertEquals(GameCanvas.STATE_MENU, Phone.firstState);
	}

	@Test
	void soundItemFlipsTheSettingAndStoresIt() {
		GameCanvas canvas = Phone.menu();
		// Two rounds check both directions, on to off and off to on, and that each one is stored.
		for (int round = 0; round < 2; round++) {
			int before = GameCanvas.soundSetting;
			RecordStorage store = new RecordStorage(GameCanvas.SETTING_STORE);
			Phone.take(canvas, 1);
			// The menu acts on a later game frame, so the test waits until the stored byte differs
			// from the value before.
			Phone.await(() -> store.readRecord(1) != null && store.readRecord(1)[0] != before);
			assertEquals(1 - before, GameCanvas.soundSetting);
			assertEquals(GameCanvas.soundSetting > 0, MusicPlayer.isEnabled());
		}
	}

	@Test
	void aWriteThatFailsIsNotReportedAsSaved() throws Exception {
		Phone.start();
		// Adds records 1 to 3 and deletes 2, leaving a gap at id 2; writing to that id must then
		// report failure.
		RecordStore store = RecordStore.openRecordStore("gaps", true);
		for (int i = 0; i < 3; i++) {
			store.addRecord(new byte[] { 1 }, 0, 1);
		}
		store.deleteRecord(2);
		store.closeRecordStore();
		RecordStorage storage = new RecordStorage("gaps");
		assertFalse(storage.writeRecord(2, new byte[] { 2 }));
	}

	@Test
	void playRightAfterAStopRequestStartsTheNewTrack() throws Exception {
		Phone.start();
		MusicPlayer.setOption(true, 0);
		// The new play request comes before any tick has handled the stop. After three frames, the
		// private track index must already be 1.
		MusicPlayer.requestStop();
		MusicPlayer.play(1, true, false);
		Phone.frames(3);
		Field track = MusicPlayer.class.getDeclaredField("currentMusicIndex");
		track.setAccessible(true);
		assertEquals(1, track.getInt(null));
	}

	@Test
	void startGameLoadsTheShippedLevel() {
		Phone.level();
		assertEquals(1, Phone.sprites(0).length);
		assertEquals(2, Phone.sprites(1).length);
		assertEquals(2, GameCanvas.enemyCount);
		assertEquals(1, Phone.sprites(20)[0].sequenceIndex);
		assertEquals(1, GameCanvas.effects.size());
		assertEquals(1, GameCanvas.level.markerCount);
		// The only marker of the shipped level sits at (216, 216).
		assertArrayEquals(new int[] { 216, 216 }, GameCanvas.hitBoxes[0]);
		assertEquals(336, GameCanvas.screenWidth);
	}

	@Test
	void getCellGivesTheSignedHighNibbleAndMinusOneOutside() throws Exception {
		Phone.start();
		TileMap map = new TileMap();
		map.loadMap("/level.map");
		assertEquals(1, map.getCell(5, 5));
		assertEquals(0, map.getCell(13, 5));
		assertEquals(-2, map.getCell(11, 3));
		assertEquals(-4, map.getCell(12, 12));
		// Column 14 and row -1 lie outside the map, so both give -1.
		assertEquals(-1, map.getCell(14, 0));
		assertEquals(-1, map.getCell(0, -1));
	}

	@Test
	void mirroredDrawPutsTheLeftColumnOnTheRight() {
		Phone.start();
		// One red pixel, then two blue. Through the table, 8192 mirrors the row, so the red pixel
		// ends up in the last column. Masking off the alpha byte compares the colour only.
		int[] pixels = { 0xFFFF0000, 0xFF0000FF, 0xFF0000FF };
		Image source = Image.createRGBImage(pixels, 3, 1, false);
		Image target = Image.createImage(3, 1);
		GameCanvas.graphics = target.getGraphics();
		GameCanvas.drawRegion(source, 0, 0, 3, 1, 0, 0, 8192);
		int[] read = new int[3];
		target.getRGB(read, 0, 3, 0, 0, 3, 1);
		assertEquals(0xFF0000, read[2] & 0xFFFFFF);
		assertEquals(0x0000FF, read[0] & 0xFFFFFF);
	}

	@Test
	void endingAGameHandsThePointsToTheRankingAndBack() {
		GameCanvas canvas = Phone.menu();
		// Sound set on, so the return to the menu should turn music back on, as the last assertion
		// checks.
		GameCanvas.soundSetting = 1;
		GameCanvas.endGame(150);
		assertEquals(1, RankingScreen.state);
		assertEquals(150, RankingScreen.points);
		assertFalse(MusicPlayer.isEnabled());
		assertTrue(ScoreClient.useDirectHost);
		assertEquals("127.0.0.1:8080", RankingScreen.session.host);
		// -7 is the right soft key, which leaves the ranking.
		Phone.press(canvas, -7);
		Phone.await(() -> GameCanvas.screenState == GameCanvas.STATE_MENU);
		assertTrue(MusicPlayer.isEnabled());
	}
}
