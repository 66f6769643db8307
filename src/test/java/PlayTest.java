/*
 * Drives the shipped level through real key presses on the running canvas and checks walking,
 * jumping, attacks, damage, the end of a game and canMove. Each test restarts the level through
 * Phone.level, then moves the player directly with setCamera where it needs a set position. GROUND
 * is the y where the player's feet rest.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

class PlayTest {
	/** The shipped level: the player stands on the ground, its feet at y 312; a step of kind -4 at column 12. */
	private static final int GROUND = 312;

	@Test
	void walkingRightStopsAtTheStepAndTheViewStopsAtScreenWidth() {
		GameCanvas canvas = Phone.level();
		AnimatedSprite p = GameCanvas.player;
		int start = p.cameraX;
		// Pressed but not released, so the held bit keeps the player walking over many frames.
		canvas.keyPressed(Canvas.KEY_NUM6);
		Phone.await(() -> p.cameraX > start && p.sequenceIndex == 1);
		// 12 * 24 = 288 is the first pixel of the step. The player stops with the right edge of
		// its box just before it, which puts its centre half a width to the left.
		Phone.await(() -> p.cameraX == 12 * 24 - p.bounds.width / 2);
		Phone.frames(3);
		canvas.keyReleased(Canvas.KEY_NUM6);
		assertEquals(12 * 24 - p.bounds.width / 2, p.cameraX);
		// The view is clamped so its 240 px never pass the map's right edge.
		assertEquals(GameCanvas.screenWidth - 240, GameCanvas.level.viewX);
		Phone.await(() -> p.sequenceIndex == 0);
	}

	@Test
	void jumpLiftsThePlayerAndItLandsOnTheGround() {
		GameCanvas canvas = Phone.level();
		AnimatedSprite p = GameCanvas.player;
		Phone.press(canvas, Canvas.KEY_NUM2);
		// A jump rises up to 90 px when nothing is above, so passing 48 px above the ground is a
		// plain sign of lift.
		Phone.await(() -> p.cameraY < GROUND - 48);
		Phone.await(() -> p.onGround);
		assertEquals(GROUND, p.cameraY);
	}

	@Test
	void attackHurtsTheMonsterInReachOnly() {
		GameCanvas canvas = Phone.level();
		AnimatedSprite p = GameCanvas.player;
		AnimatedSprite[] monsters = Phone.sprites(1);
		// The monster stands 24 px to the left while the player faces left, so the shifted reach
		// box meets it.
		p.setCamera(monsters[0].cameraX + 24, GROUND);
		p.isFlipped = true;
		Phone.press(canvas, Canvas.KEY_NUM5);
		Phone.await(() -> monsters[0].health == 1);
		assertEquals(2, monsters[1].health);
		// The second strike has to wait for the monster's invulnerable time and the player's
		// attack animation to end; otherwise it would not count.
		Phone.await(() -> monsters[0].invulnerableTimer == 0 && !p.isAttacking);
		Phone.press(canvas, Canvas.KEY_NUM5);
		Phone.await(() -> GameCanvas.enemyCount == 1);
		assertEquals(1, Phone.sprites(1).length);
		assertEquals(100, GameCanvas.points);

		// Now the monster is 48 px to the right, out of reach. Neither its health nor the player's
		// 3 may change.
		p.setCamera(monsters[1].cameraX - 48, GROUND);
		p.isFlipped = false;
		Phone.await(() -> !p.isAttacking);
		Phone.press(canvas, Canvas.KEY_NUM5);
		Phone.await(() -> p.isAttacking);
		Phone.frames(2);
		assertEquals(2, monsters[1].health);
		assertEquals(3, p.health);
	}

	@Test
	void monstersAndHitBoxesHurtOnceWithinTheInvulnerableTime() {
		Phone.level();
		AnimatedSprite p = GameCanvas.player;
		AnimatedSprite monster = Phone.sprites(1)[0];
		// An overlap of 10 px hurts once. Moving 60 px away and waiting 5 frames shows no second
		// loss.
		p.setCamera(monster.cameraX + 10, GROUND);
		Phone.await(() -> p.health == 2);
		p.setCamera(monster.cameraX + 60, GROUND);
		Phone.frames(5);
		assertEquals(2, p.health);
		Phone.await(() -> p.invulnerableTimer == 0);
		// Stands at the 24 px marker's horizontal centre with the feet on its bottom edge, inside
		// its box.
		p.setCamera(GameCanvas.hitBoxes[0][0] + 12, GameCanvas.hitBoxes[0][1] + 24);
		Phone.await(() -> p.health == 1);
	}

	@Test
	void theGameEndsInTheRankingWhenThePlayerDiesOrTheLastMonsterFalls() {
		Phone.level();
		AnimatedSprite p = GameCanvas.player;
		// Player health is cut to 1, so one touch of a monster ends the game with 0 points.
		p.health = 1;
		p.setCamera(Phone.sprites(1)[0].cameraX, GROUND);
		Phone.await(() -> GameCanvas.screenState == GameCanvas.STATE_RANKING);
		assertEquals(1, RankingScreen.state);
		assertEquals(0, RankingScreen.points);

		GameCanvas canvas = Phone.level();
		AnimatedSprite q = GameCanvas.player;
		AnimatedSprite[] monsters = Phone.sprites(1);
		// Both monsters have their health cut to 1, so each falls to one strike. The second strike
		// faces the other way, and 200 points means both kills counted.
		monsters[0].health = 1;
		monsters[1].health = 1;
		q.setCamera(monsters[0].cameraX + 24, GROUND);
		q.isFlipped = true;
		Phone.press(canvas, Canvas.KEY_NUM5);
		Phone.await(() -> GameCanvas.enemyCount == 1 && !q.isAttacking);
		q.isFlipped = false;
		Phone.press(canvas, Canvas.KEY_NUM5);
		Phone.await(() -> GameCanvas.screenState == GameCanvas.STATE_RANKING);
		assertEquals(200, RankingScreen.points);
	}

	@Test
	void canMoveLetsIntoKindOneAndInnerMinusTwoOnly() {
		Phone.level();
		AnimatedSprite p = GameCanvas.player;
		// A zero step asks about the cell at the given pixel itself; the last case steps 14 cells
		// down, off the map.
		assertTrue(p.canMove(5 * 24, 5 * 24, 0, 0), "kind 1");
		assertTrue(p.canMove(3 * 24, 11 * 24, 0, 0), "kind -2 inside");
		assertFalse(p.canMove(5 * 24, 13 * 24, 0, 0), "kind 0");
		assertFalse(p.canMove(12 * 24, 12 * 24, 0, 0), "kind -4");
		assertFalse(p.canMove(5 * 24, 0, 0, 0), "kind -2 on the top row");
		assertFalse(p.canMove(0, 5 * 24, 0, 0), "kind -2 on column 0");
		assertFalse(p.canMove(14 * 24, 5 * 24, 0, 0), "kind -2 on column 14");
		assertFalse(p.canMove(5 * 24, 5 * 24, 0, 14 * 24), "outside the map");
	}
}
