/*
 * Unit tests for ChessGame's move rules, status and saved form, with helpers that build positions
 * from the board part of a FEN and play moves written as square names. position goes in through
 * read, since the board is private. play goes through generateMoves, so a move the rules refuse
 * fails the test.
 */
package org.zalrelin.midp.chesss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ChessGameTest {

    static int sq(String name) {
        // Square name to index: e4 gives 26 + 3 * 12 + 4 = 66.
        return 26 + (name.charAt(1) - '1') * 12 + (name.charAt(0) - 'a');
    }

    // A position from the board part of a FEN, read in through the saved form;
    // a king or rook on its first square counts as unmoved.
    static ChessGame position(String fen, int side) throws IOException {
        // Index i stands for square 26 + i, and i % 12 of 8 or more falls in a border column.
        byte[] squares = new byte[92];
        for (int i = 0; i < squares.length; ++i) {
            squares[i] = (byte) (i % 12 < 8 ? ChessGame.EMPTY : ChessGame.OFF);
        }
        int sq = sq("a8");
        for (char c : fen.toCharArray()) {
            if (c == '/') {
                // After the eighth file, sq is 8 past the start of its rank, so stepping back 20
                // (12 + 8) reaches the next rank down, for example 118 to 98 (a7).
                sq -= 20;
            } else if (Character.isDigit(c)) {
                sq += c - '0';
            } else {
                // The letter's index in this string is its piece code, from P at 2 to K at 14.
                int piece = "..P...R.N.B.Q.K".indexOf(Character.toUpperCase(c));
                boolean home = sq == sq("e1") || sq == sq("e8") || sq == sq("a1") || sq == sq("h1")
                        || sq == sq("a8") || sq == sq("h8");
                if (home && (piece == ChessGame.KING || piece == ChessGame.ROOK)) {
                    piece += ChessGame.UNMOVED;
                }
                squares[sq++ - 26] = (byte) (piece + (Character.isLowerCase(c) ? 1 : 0));
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        dos.write(squares);
        dos.writeInt(side);
        // An en passant square of 0 means none.
        dos.writeInt(0);
        dos.writeInt(ChessGame.STATUS_PLAYING);
        ChessGame g = new ChessGame();
        g.read(new DataInputStream(new ByteArrayInputStream(bos.toByteArray())));
        return g;
    }

    // Plays moves such as "e2e4 e7e5", each of which must be legal
    static void play(ChessGame g, String moves) {
        for (String m : moves.split(" ")) {
            int[] legal = g.generateMoves();
            // findMove takes the first match, so a promotion played here is always to a queen.
            int i = g.findMove(legal, sq(m.substring(0, 2)), sq(m.substring(2)));
            assertTrue(m, i >= 0);
            g.makeMove(legal[i]);
        }
    }

    static boolean legal(ChessGame g, String from, String to) {
        return g.findMove(g.generateMoves(), sq(from), sq(to)) >= 0;
    }

    static byte[] saved(ChessGame g) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        g.write(new DataOutputStream(bos));
        return bos.toByteArray();
    }

    @Test
    public void startPositionHasTwentyMoves() {
        ChessGame g = new ChessGame();
        // Sixteen pawn moves plus two for each knight.
        assertEquals(20, g.generateMoves().length);
        assertEquals(0, g.getSideToMove());
        assertEquals(ChessGame.KING + ChessGame.UNMOVED, g.getPiece(sq("e1")));
        assertEquals(1, g.getSide(sq("d8")));
        assertEquals(-1, g.getSide(sq("e4")));
    }

    @Test
    public void onlyMovesThatSaveTheKing() throws IOException {
        // The knight is pinned: only the king's four moves
        ChessGame pinned = position("4r1k1/8/8/8/8/8/4N3/4K3", 0);
        // The rook on e8 pins the knight on e2, which leaves the king's d1, d2, f1 and f2.
        assertEquals(4, pinned.generateMoves().length);
        assertTrue(!legal(pinned, "e2", "c3"));

        // In check from a1: the king steps off the rank or the knight blocks
        ChessGame check = position("4k3/8/8/8/8/2N5/8/r3K3", 0);
        // Three king moves off rank 1, plus the knight blocking on b1 or d1.
        assertEquals(5, check.generateMoves().length);
        assertTrue(legal(check, "c3", "b1") && legal(check, "c3", "d1") && !legal(check, "c3", "e4"));
    }

    @Test
    public void castling() throws IOException {
        ChessGame g = position("r3k2r/8/8/8/8/8/8/R3K2R", 0);
        assertTrue(legal(g, "e1", "g1") && legal(g, "e1", "c1"));
        play(g, "e1g1");
        // Both pieces lose the unmoved mark when castling.
        assertEquals(ChessGame.ROOK, g.getPiece(sq("f1")));
        assertEquals(ChessGame.KING, g.getPiece(sq("g1")));

        // Not through an attacked square, nor out of check
        ChessGame attacked = position("r3kr2/8/8/8/8/8/8/R3K2R", 0);
        // The rook on f8 covers f1.
        assertTrue(!legal(attacked, "e1", "g1") && legal(attacked, "e1", "c1"));
        ChessGame inCheck = position("r3k2r/8/8/8/8/8/4r3/R3K2R", 0);
        assertTrue(!legal(inCheck, "e1", "g1") && !legal(inCheck, "e1", "c1"));

        // Not after the rook or the king has moved, even when it is back
        ChessGame moved = position("r3k2r/8/8/8/8/8/8/R3K2R", 0);
        // Rook and king go back home, but play has already stripped their marks.
        play(moved, "h1h2 e8d8 h2h1 d8e8");
        assertTrue(!legal(moved, "e1", "g1") && legal(moved, "e1", "c1"));
        play(moved, "a1b1");
        // Black's king lost its mark with e8d8.
        assertTrue(!legal(moved, "e8", "g8") && !legal(moved, "e8", "c8"));
    }

    @Test
    public void enPassantOnlyRightAfterTheDoubleStep() throws IOException {
        ChessGame g = position("4k3/3p4/8/4P3/8/8/8/4K3", 1);
        play(g, "d7d5");
        // Copied while d6 is still the en passant square.
        ChessGame later = g.copy();
        play(g, "e5d6");
        assertEquals(-1, g.getSide(sq("d5")));
        assertEquals(ChessGame.PAWN, g.getPiece(sq("d6")));

        play(later, "e1e2 e8e7");
        assertTrue(!legal(later, "e5", "d6"));
    }

    @Test
    public void fourPromotions() throws IOException {
        ChessGame g = position("8/P3k3/8/8/8/8/8/4K3", 0);
        int[] moves = g.generateMoves();
        int[] pieces = { ChessGame.QUEEN, ChessGame.ROOK, ChessGame.KNIGHT, ChessGame.BISHOP };
        for (int i = 0; i < pieces.length; ++i) {
            assertTrue(g.findPromotion(moves, sq("a7"), sq("a8"), pieces[i]) >= 0);
        }
        // Moves that do not promote carry 0 in the promotion field.
        assertEquals(0, ChessGame.getPromotion(moves[g.findMove(moves, sq("e1"), sq("e2"))]));
        g.makeMove(moves[g.findPromotion(moves, sq("a7"), sq("a8"), ChessGame.KNIGHT)]);
        assertEquals(ChessGame.KNIGHT, g.getPiece(sq("a8")));
        assertEquals(0, g.getSide(sq("a8")));
    }

    @Test
    public void mateAndStalemate() throws IOException {
        ChessGame g = new ChessGame();
        play(g, "f2f3 e7e5 g2g4");
        assertEquals(ChessGame.STATUS_PLAYING, g.status);
        play(g, "d8h4");
        // After fool's mate, 0 is STATUS_MATE.
        assertEquals(0, g.status);

        ChessGame stalemate = position("7k/8/8/6Q1/8/8/8/K7", 0);
        // The queen on g6 covers g7, g8 and h7 but does not check h8, so the status is 2,
        // STATUS_STALEMATE.
        play(stalemate, "g5g6");
        assertEquals(2, stalemate.status);
    }

    @Test
    public void writeThenReadGivesTheSameGame() throws IOException {
        ChessGame g = new ChessGame();
        // Ends with a black double step, so f6 is the en passant square, and both kings have lost
        // their marks.
        play(g, "e2e4 d7d5 e4e5 e8d7 e1e2 f7f5");
        ChessGame read = new ChessGame();
        read.read(new DataInputStream(new ByteArrayInputStream(saved(g))));
        assertArrayEquals(saved(g), saved(read));
        assertArrayEquals(g.generateMoves(), read.generateMoves());
        // This is legal only if read brought back the en passant square.
        assertTrue(legal(read, "e5", "f6"));
    }
}
