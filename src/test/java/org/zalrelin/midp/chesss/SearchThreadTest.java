/*
 * Tests the computer player through a live ChessCanvas. answer swaps a position into the canvas,
 * starts a search and waits for the reply; each test then checks the board for the move the search
 * should choose.
 */
package org.zalrelin.midp.chesss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zalrelin.midp.chesss.ChessGameTest.position;
import static org.zalrelin.midp.chesss.ChessGameTest.sq;

import org.junit.Test;

public class SearchThreadTest {

    // The computer plays the side to move of the given position at the given level
    static ChessCanvas answer(String fen, int difficulty) throws Exception {
        ChessCanvas c = SpruceChessMidletTest.start().canvas;
        // White is to move, and the computer plays it.
        c.game = position(fen, 0);
        c.difficulty = difficulty;
        c.startSearch();
        SpruceChessMidletTest.waitForComputer(c);
        return c;
    }

    @Test
    public void takesAHangingQueen() throws Exception {
        ChessCanvas c = answer("4k3/8/8/3q4/8/8/3R4/4K3", 0);
        // The rook on d2 takes the queen on d5 across the empty d3 and d4.
        assertEquals(ChessGame.ROOK, c.game.getPiece(sq("d5")));
    }

    @Test
    public void prefersAMateInOneToTheQueen() throws Exception {
        // Ra8 mates behind the pawns on f7, g7 and h7, while the bishop could take the queen on h5
        // instead; the search scores a mate above any material.
        ChessCanvas c = answer("6k1/5ppp/8/7q/8/8/4B3/R5K1", 1);
        assertEquals(ChessGame.ROOK, c.game.getPiece(sq("a8")));
        assertEquals(ChessCanvas.STATE_ENDGAME, c.state);
    }

    @Test
    public void neverCallsBackOnceCancelled() throws Exception {
        ChessCanvas c = SpruceChessMidletTest.start().canvas;
        c.difficulty = 5;
        c.startSearch();
        SearchThread search = c.searchThread;
        // Once cancelled, search returns evaluate at once, so the thread soon ends, and cancel
        // keeps its result from reaching the canvas.
        c.stopSearch();
        search.join(5000);
        assertTrue(!search.isAlive());
        // No move was made: white is still to move and the canvas still shows it thinking.
        assertEquals(ChessCanvas.STATE_THINKING, c.state);
        assertEquals(0, c.game.getSideToMove());
    }
}
