/*
 * Drives the whole MIDlet in MicroEmulator's headless mode. start launches a fresh instance, board
 * gets past the splash, and tap, keyPressed and choose act as a user would on the canvas and its
 * menus. The tests wait by polling the display or the canvas state, and check results through the
 * game's saved form and ChessCanvas fields.
 */
package org.zalrelin.midp.chesss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.zalrelin.midp.chesss.ChessGameTest.position;
import static org.zalrelin.midp.chesss.ChessGameTest.saved;
import static org.zalrelin.midp.chesss.ChessGameTest.sq;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.zalrelin.midp.common.SplashCanvas;

// The jobs, played on the MIDlet as MicroEmulator starts it (in-process, record store in memory)
public class SpruceChessMidletTest {

    // Each start has a record store of its own: the MIDlet before it exits into its own
    static SpruceChessMidlet start() {
        if (MIDletBridge.getCurrentMIDlet() != null) {
            // Ends the previous MIDlet before another one is launched.
            MIDletBridge.getCurrentMIDlet().notifyDestroyed();
        }
        // The system class loader makes the MIDlet's classes the same as the test's, so the cast
        // below and direct field access work.
        Headless.main(new String[] { "--appclassloader", "system", SpruceChessMidlet.class.getName() });
        return (SpruceChessMidlet) MIDletBridge.getCurrentMIDlet();
    }

    // The screen of that kind, once the display has shown it
    static Object shown(SpruceChessMidlet midlet, Class kind) throws InterruptedException {
        // Polls up to 100 times at 50 ms, so about 5 seconds, before asserting.
        for (int i = 0; i < 100 && !kind.isInstance(midlet.display.getCurrent()); ++i) {
            Thread.sleep(50);
        }
        assertTrue(kind.isInstance(midlet.display.getCurrent()));
        return midlet.display.getCurrent();
    }

    // The board, once a key has dismissed the splash
    static ChessCanvas board(SpruceChessMidlet midlet) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('0');
        assertSame(midlet.canvas, shown(midlet, ChessCanvas.class));
        return midlet.canvas;
    }

    static void waitForComputer(ChessCanvas c) throws InterruptedException {
        // Waits up to 400 times 50 ms, so 20 seconds, and asserts nothing; callers check the state
        // themselves.
        for (int i = 0; i < 400 && c.state == ChessCanvas.STATE_THINKING; ++i) {
            Thread.sleep(50);
        }
    }

    static void tap(ChessCanvas c, String square) {
        // Rows count from rank 8 at the top. The board is centred across the width, and down the
        // height left after one font line. For e2 (col 4, row 6), x = canvasWidth / 2 + cellWidth
        // / 2 and y = (canvasHeight - font height) / 2 + 2.5 cells.
        int col = square.charAt(0) - 'a';
        int row = '8' - square.charAt(1);
        c.pointerPressed(c.canvasWidth / 2 + (col - 4) * c.cellWidth + c.cellWidth / 2,
                (c.canvasHeight - c.font.getHeight()) / 2 + (row - 4) * c.cellHeight + c.cellHeight / 2);
    }

    // Opens a menu by the MIDlet's command, chooses a line and answers with the canvas's
    // "okCommand" or "cancelCommand"
    static void choose(SpruceChessMidlet midlet, Command menu, int index, String answer) throws Exception {
        midlet.commandAction(menu, midlet.canvas);
        List list = (List) shown(midlet, List.class);
        list.setSelectedIndex(index, true);
        // The answer commands are private fields of the canvas, so they are read by reflection by
        // name.
        Field f = ChessCanvas.class.getDeclaredField(answer);
        f.setAccessible(true);
        midlet.canvas.commandAction((Command) f.get(midlet.canvas), list);
        shown(midlet, ChessCanvas.class);
    }

    // Threads that run a splash screen's animation
    static int splashThreads() {
        int n = 0;
        // Counts every stack frame in SplashCanvas.run across all live threads.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(SplashCanvas.class.getName()) && frame.getMethodName().equals("run")) {
                    ++n;
                }
            }
        }
        return n;
    }

    @Test
    public void splashHandsOverToTheStartPosition() throws Exception {
        SpruceChessMidlet midlet = start();
        // It paints with "enabled" set too
        Method paint = SplashCanvas.class.getDeclaredMethod("paint", Graphics.class);
        // The private paint is run on the shown splash against a 10 by 10 offscreen image. enabled
        // is set back to false afterwards, because it is static.
        paint.setAccessible(true);
        SplashCanvas.enabled = true;
        paint.invoke(shown(midlet, SplashCanvas.class), Image.createImage(10, 10).getGraphics());
        SplashCanvas.enabled = false;
        int animations = splashThreads();

        ChessCanvas c = board(midlet);
        assertEquals(ChessCanvas.STATE_IDLE, c.state);
        assertArrayEquals(saved(new ChessGame()), saved(c.game));
        // Its animation ends with it
        Thread.sleep(700);
        assertTrue(splashThreads() < animations);
    }

    @Test
    public void moveByKeysAndTheComputerAnswers() throws Exception {
        ChessCanvas c = board(start());
        // These keys end with white's pawn on e4 and the computer's answer played.
        c.keyPressed('4');
        c.keyPressed('8');
        c.keyPressed('5');
        c.keyPressed('2');
        c.keyPressed('2');
        c.keyPressed('5');
        waitForComputer(c);
        assertEquals(ChessCanvas.STATE_IDLE, c.state);
        assertEquals(ChessGame.PAWN, c.game.getPiece(sq("e4")));
        assertEquals(0, c.game.getSideToMove());
    }

    @Test
    public void moveByTap() throws Exception {
        ChessCanvas c = board(start());
        tap(c, "g1");
        tap(c, "f3");
        assertEquals(ChessGame.KNIGHT, c.game.getPiece(sq("f3")));
    }

    @Test
    public void refusedChoices() throws Exception {
        ChessCanvas c = board(start());
        // Taps on an empty square and on a black piece are both refused as selections.
        tap(c, "e4");
        assertTrue(!c.hasSelection);
        tap(c, "e7");
        assertTrue(!c.hasSelection);
        tap(c, "e2");
        assertEquals(ChessCanvas.STATE_SELECTED, c.state);
        // e2e5 is not legal, so the selection is dropped and the game is left as it was.
        tap(c, "e5");
        assertTrue(!c.hasSelection);
        assertEquals(ChessCanvas.STATE_IDLE, c.state);
        assertArrayEquals(saved(new ChessGame()), saved(c.game));
    }

    @Test
    public void promotionToTheChosenPiece() throws Exception {
        SpruceChessMidlet midlet = start();
        ChessCanvas c = board(midlet);
        // The game is swapped in on the live canvas while white is to move.
        c.game = position("8/P3k3/8/8/8/8/8/4K3", 0);
        tap(c, "a7");
        tap(c, "a8");
        List list = (List) shown(midlet, List.class);
        assertEquals(4, list.size());
        // The list's second line is expected to give a knight.
        list.setSelectedIndex(1, true);
        c.commandAction(List.SELECT_COMMAND, list);
        assertEquals(ChessGame.KNIGHT, c.game.getPiece(sq("a8")));
        assertSame(c, shown(midlet, ChessCanvas.class));

        // A promotion that mates ends the game
        waitForComputer(c);
        c.game = position("4k3/R6P/4K3/8/8/8/8/8", 0);
        tap(c, "h7");
        tap(c, "h8");
        // Submits the default line: the new piece on h8 checks along rank 8, while the rook on a7
        // and the king on e6 cover the rest.
        c.commandAction(List.SELECT_COMMAND, (List) shown(midlet, List.class));
        assertEquals(ChessCanvas.STATE_ENDGAME, c.state);
    }

    @Test
    public void mateEndsTheGame() throws Exception {
        ChessCanvas c = board(start());
        // Black has played f6 and g5, so Qd1-h5 mates.
        c.game = position("rnbqkbnr/ppppp2p/5p2/6p1/4P3/8/PPPP1PPP/RNBQKBNR", 0);
        tap(c, "d1");
        tap(c, "h5");
        assertEquals(ChessCanvas.STATE_ENDGAME, c.state);
        // After the game has ended, a tap selects nothing.
        tap(c, "a2");
        assertTrue(!c.hasSelection);
    }

    @Test
    public void newGameLevelAndSideCommands() throws Exception {
        SpruceChessMidlet midlet = start();
        ChessCanvas c = board(midlet);
        tap(c, "e2");
        tap(c, "e4");
        waitForComputer(c);
        midlet.commandAction(midlet.newCommand, c);
        assertArrayEquals(saved(new ChessGame()), saved(c.game));

        choose(midlet, midlet.levelCommand, 3, "okCommand");
        assertEquals(3, c.difficulty);
        // Cancel leaves the level as it was.
        choose(midlet, midlet.levelCommand, 5, "cancelCommand");
        assertEquals(3, c.difficulty);

        // Taking black: the computer plays white's move
        choose(midlet, midlet.sideCommand, 0, "okCommand");
        waitForComputer(c);
        assertEquals(ChessCanvas.STATE_IDLE, c.state);
        assertEquals(1, c.game.getSideToMove());
    }

    @Test
    public void blackMovesAfterACancelledSelectionAndAChangeOfSide() throws Exception {
        SpruceChessMidlet midlet = start();
        ChessCanvas c = board(midlet);
        tap(c, "e2");
        // An illegal target, which drops the selection before the side changes.
        tap(c, "e5");
        choose(midlet, midlet.sideCommand, 0, "okCommand");
        waitForComputer(c);
        tap(c, "h7");
        tap(c, "h6");
        assertEquals(ChessGame.PAWN, c.game.getPiece(sq("h6")));
    }

    @Test
    public void gameSavedOnExitComesBackAtTheNextStart() throws Exception {
        SpruceChessMidlet midlet = start();
        ChessCanvas c = board(midlet);
        tap(c, "e2");
        tap(c, "e4");
        waitForComputer(c);
        byte[] game = saved(c.game);
        midlet.commandAction(midlet.exitCommand, c);

        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        SpruceChessMidlet next = (SpruceChessMidlet) MIDletBridge.getCurrentMIDlet();
        assertTrue(next != midlet);
        assertArrayEquals(game, saved(board(next).game));
    }
}
