/*
 * Holds a chess position and applies the rules to it: generateMoves lists the legal moves of the
 * side to move, makeMove plays one and sets status to mate, stalemate or playing, and write and
 * read carry the position as 92 square bytes and three ints. Each candidate move is tested by
 * addMove, which plays it on a copy and asks attacked whether the mover's king is then hit. The
 * two-square border means every knight jump from a real square lands inside the array, and every
 * ray stops on an OFF square. Squares and moves are plain ints, and the only state is the board,
 * side to move, en passant square and status.
 */
package org.zalrelin.midp.chesss;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The position and the rules of chess. Squares are numbered on a 12-wide
// board with a border of two: a1 = 26, h8 = 117. A square holds a piece
// plus its side (0 white, 1 black); 100 more marks a rook or king that has
// not moved yet. A move is its from square, its to square shifted by 8 and
// the piece promoted to shifted by 16.

class ChessGame
{
    static final int	OFF = -1;
    static final int	EMPTY = 0;

    static final int	PAWN = 2;
    static final int	ROOK = 6;
    static final int	KNIGHT = 8;
    static final int	BISHOP = 10;
    static final int	QUEEN = 12;
    static final int	KING = 14;
    static final int	UNMOVED = 100;

    static final int	STATUS_MATE = 0;
    static final int	STATUS_PLAYING = 1;
    static final int	STATUS_STALEMATE = 2;

    private static final int[] FIRST_RANK = {
	ROOK + UNMOVED, KNIGHT, BISHOP, QUEEN, KING + UNMOVED, BISHOP, KNIGHT, ROOK + UNMOVED
    };
    private static final int[] PROMOTIONS = { QUEEN, ROOK, KNIGHT, BISHOP };

    private static final int[] ROOK_STEPS = { -12, -1, 1, 12 };
    private static final int[] BISHOP_STEPS = { -13, -11, 11, 13 };
    private static final int[] QUEEN_STEPS = { -13, -12, -11, -1, 1, 11, 12, 13 };
    private static final int[] KNIGHT_STEPS = { -25, -23, -14, -10, 10, 14, 23, 25 };

    /**
     * Border squares get OFF in reset, and read only rewrites squares 26 to 117, so they stay OFF.
     */
    private int[]	board = new int[144];
    private int		sideToMove;
    /**
     * The square a pawn passed over on the last move's double step, or 0 for none; 0 is a border
     * square, so no move ever lands on it by chance.
     */
    private int		epSquare;
    /**
     * Set by reset, makeMove and read; play leaves it alone.
     */
    int			status;

    ChessGame() {
	reset();
    }

    /**
     * Copies the array contents into this game's own array, so the copy can be played on without
     * touching the other game.
     */
    private ChessGame(ChessGame other) {
	System.arraycopy(other.board, 0, board, 0, board.length);
	sideToMove = other.sideToMove;
	epSquare = other.epSquare;
	status = other.status;
    }

    ChessGame copy() {
	return new ChessGame(this);
    }

    void reset() {
	for (int sq = 0; sq < board.length; ++sq) {
	    // For example, square 26 gives file 0 and rank 0, which is a1, and square 24 gives file
	    // -2, which is OFF.
	    int file = sq % 12 - 2;
	    int rank = sq / 12 - 2;
	    board[sq] = (file < 0 || file > 7 || rank < 0 || rank > 7) ? OFF : EMPTY;
	}
	// Rank 1 starts at 26, rank 2 at 38, rank 7 at 98 and rank 8 at 110; each black piece is the
	// white code plus 1.
	for (int file = 0; file < 8; ++file) {
	    board[26 + file] = FIRST_RANK[file];
	    board[38 + file] = PAWN;
	    board[98 + file] = PAWN + 1;
	    board[110 + file] = FIRST_RANK[file] + 1;
	}
	sideToMove = 0;
	epSquare = 0;
	status = STATUS_PLAYING;
    }

    int getSide(int sq) {
	// OFF and EMPTY are the only values at or below 0; UNMOVED is even, so bit 0 still gives the
	// side: 107, a black unmoved rook, gives 1.
	return board[sq] <= EMPTY ? -1 : board[sq] & 1;
    }

    int getPiece(int sq) {
	// Keeps the unmoved mark, so an unmoved white king reads 114.
	return board[sq] <= EMPTY ? EMPTY : board[sq] & ~1;
    }

    int getSideToMove() {
	return sideToMove;
    }

    static int getFrom(int move) {
	return move & 0xff;
    }

    static int getTo(int move) {
	return (move >> 8) & 0xff;
    }

    static int getPromotion(int move) {
	return move >> 16;
    }

    /**
     * Returns the index of the first move between the squares, or -1; for a promotion that is the
     * queen, since addPawnMove adds the four in PROMOTIONS order.
     */
    int findMove(int[] moves, int from, int to) {
	for (int i = 0; i < moves.length; ++i) {
	    if (getFrom(moves[i]) == from && getTo(moves[i]) == to) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * The piece is given without its side bit, for example KNIGHT.
     */
    int findPromotion(int[] moves, int from, int to, int piece) {
	for (int i = 0; i < moves.length; ++i) {
	    if (getFrom(moves[i]) == from && getTo(moves[i]) == to && getPromotion(moves[i]) == piece) {
		return i;
	    }
	}
	return -1;
    }

    // The legal moves of the side to move

    int[] generateMoves() {
	int[] moves = new int[256];
	int n = 0;
	int other = 1 - sideToMove;

	for (int from = 26; from <= 117; ++from) {
	    int piece = board[from];
	    if (piece <= EMPTY || (piece & 1) != sideToMove) {
		continue;
	    }
	    // % binds before &: 107 % 100 = 7, and & ~1 gives ROOK.
	    int type = piece % UNMOVED & ~1;

	    if (type == PAWN) {
		int forward = sideToMove == 0 ? 12 : -12;
		int to = from + forward;
		if (board[to] == EMPTY) {
		    n = addPawnMove(moves, n, from, to);
		    // (from - 26) / 12 is the rank counted from 0, so white double-steps only from rank 2
		    // and black only from rank 7.
		    int startRank = sideToMove == 0 ? 1 : 6;
		    if ((from - 26) / 12 == startRank && board[to + forward] == EMPTY) {
			n = addMove(moves, n, from | ((to + forward) << 8));
		    }
		}
		// Tries only the two diagonal squares ahead; the en passant square counts as a capture
		// even though it is empty.
		for (to = from + forward - 1; to <= from + forward + 1; to += 2) {
		    if ((board[to] > EMPTY && (board[to] & 1) == other) || to == epSquare) {
			n = addPawnMove(moves, n, from, to);
		    }
		}
		continue;
	    }

	    // A king falls through to QUEEN_STEPS, taken one step at a time because slides is false.
	    int[] steps = type == KNIGHT ? KNIGHT_STEPS
		: type == ROOK ? ROOK_STEPS : type == BISHOP ? BISHOP_STEPS : QUEEN_STEPS;
	    boolean slides = type != KNIGHT && type != KING;
	    for (int i = 0; i < steps.length; ++i) {
		int to = from;
		do {
		    to += steps[i];
		    if (board[to] == OFF || (board[to] > EMPTY && (board[to] & 1) == sideToMove)) {
			break;
		    }
		    n = addMove(moves, n, from | (to << 8));
		} while (slides && board[to] == EMPTY);
	    }

	    // Castling: king and rook unmoved, the squares between empty, the
	    // king not in check and not passing an attacked square; addMove
	    // checks the square it lands on.

	    if (piece == KING + UNMOVED + sideToMove && !attacked(from, other)) {
		if (board[from + 3] == ROOK + UNMOVED + sideToMove
		    && board[from + 1] == EMPTY && board[from + 2] == EMPTY
		    && !attacked(from + 1, other)) {
		    n = addMove(moves, n, from | ((from + 2) << 8));
		}
		// Queenside: the rook is on from - 4 and the king goes to from - 2; from - 3 must be empty
		// but may be attacked.
		if (board[from - 4] == ROOK + UNMOVED + sideToMove
		    && board[from - 1] == EMPTY && board[from - 2] == EMPTY && board[from - 3] == EMPTY
		    && !attacked(from - 1, other)) {
		    n = addMove(moves, n, from | ((from - 2) << 8));
		}
	    }
	}

	int[] result = new int[n];
	System.arraycopy(moves, 0, result, 0, n);
	return result;
    }

    private int addPawnMove(int[] moves, int n, int from, int to) {
	// Rank of the target counted from 0; on rank 0 or 7 one move is added for each PROMOTIONS
	// piece.
	int rank = (to - 26) / 12;
	if (rank != 0 && rank != 7) {
	    return addMove(moves, n, from | (to << 8));
	}
	for (int i = 0; i < PROMOTIONS.length; ++i) {
	    n = addMove(moves, n, from | (to << 8) | (PROMOTIONS[i] << 16));
	}
	return n;
    }

    // Adds the move unless it leaves the mover's own king in check

    private int addMove(int[] moves, int n, int move) {
	ChessGame g = copy();
	g.play(move);
	// After play, g.sideToMove is the opponent, so this asks whether the opponent hits the mover's
	// king on the copy.
	if (!g.attacked(g.findKing(sideToMove), g.sideToMove)) {
	    moves[n++] = move;
	}
	return n;
    }

    boolean inCheck() {
	return attacked(findKing(sideToMove), 1 - sideToMove);
    }

    /**
     * Scans up from a1 for the side's king, with or without the unmoved mark; it expects that king
     * to be on the board.
     */
    private int findKing(int side) {
	int sq = 26;
	while (board[sq] % UNMOVED != KING + side) {
	    ++sq;
	}
	return sq;
    }

    private boolean attacked(int sq, int by) {
	// A white pawn hits sq from one rank below (sq - 12 ± 1) and a black pawn from one rank above.
	// Pawns and knights never carry the unmoved mark, so they are compared exactly.
	int behind = by == 0 ? -12 : 12;
	if (board[sq + behind - 1] == PAWN + by || board[sq + behind + 1] == PAWN + by) {
	    return true;
	}
	for (int i = 0; i < KNIGHT_STEPS.length; ++i) {
	    if (board[sq + KNIGHT_STEPS[i]] == KNIGHT + by) {
		return true;
	    }
	}
	for (int i = 0; i < QUEEN_STEPS.length; ++i) {
	    int step = QUEEN_STEPS[i];
	    int to = sq + step;
	    if (board[to] % UNMOVED == KING + by) {
		return true;
	    }
	    // Ends on the first piece or OFF square; the border makes sure there is one.
	    while (board[to] == EMPTY) {
		to += step;
	    }
	    int piece = board[to] % UNMOVED;
	    // Straight rays can hold a rook and diagonal rays a bishop, and a queen counts on both.
	    // OFF gives -1 % 100 = -1, which matches nothing.
	    boolean straight = step == 1 || step == -1 || step == 12 || step == -12;
	    if (piece == QUEEN + by || piece == (straight ? ROOK : BISHOP) + by) {
		return true;
	    }
	}
	return false;
    }

    // Plays a legal move without working out the status

    void play(int move) {
	int from = getFrom(move);
	int to = getTo(move);
	// Dropping the mark here means a king or rook that has moved loses castling for good, even if
	// it comes back.
	int piece = board[from] % UNMOVED;
	int type = piece & ~1;

	board[from] = EMPTY;
	// The captured pawn sits one rank behind the target: white taking on d6 (89) clears d5 (77).
	if (type == PAWN && to == epSquare) {
	    board[to + (sideToMove == 0 ? -12 : 12)] = EMPTY;
	}
	// A two-file king move is castling: e1 (30) to g1 (32) puts the h1 rook on 31 (f1), without
	// its unmoved mark.
	if (type == KING && (to - from == 2 || from - to == 2)) {
	    int rookFrom = to > from ? from + 3 : from - 4;
	    board[(from + to) / 2] = board[rookFrom] % UNMOVED;
	    board[rookFrom] = EMPTY;
	}
	// Any other move resets this to 0, so en passant is open only right after the double step.
	epSquare = (type == PAWN && (to - from == 24 || from - to == 24)) ? (from + to) / 2 : 0;
	board[to] = getPromotion(move) != 0 ? getPromotion(move) + sideToMove : piece;
	sideToMove = 1 - sideToMove;
    }

    void makeMove(int move) {
	// Status is judged for the new side to move: no legal moves means mate if it is in check,
	// otherwise stalemate.
	play(move);
	if (generateMoves().length != 0) {
	    status = STATUS_PLAYING;
	} else {
	    status = inCheck() ? STATUS_MATE : STATUS_STALEMATE;
	}
    }

    /**
     * Border columns between the ranks are written too, as -1; every square value fits in a signed
     * byte.
     */
    void write(DataOutputStream dos) throws IOException {
	for (int sq = 26; sq <= 117; ++sq) {
	    dos.writeByte(board[sq]);
	}
	dos.writeInt(sideToMove);
	dos.writeInt(epSquare);
	dos.writeInt(status);
    }

    void read(DataInputStream dis) throws IOException {
	for (int sq = 26; sq <= 117; ++sq) {
	    // readByte sign-extends, so a -1 that was written comes back as OFF.
	    board[sq] = dis.readByte();
	}
	sideToMove = dis.readInt();
	epSquare = dis.readInt();
	status = dis.readInt();
    }
}
