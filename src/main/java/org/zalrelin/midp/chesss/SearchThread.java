package org.zalrelin.midp.chesss;

// Finds the computer's move: a minimax with alpha-beta to the given depth
// over its own copy of the game, scoring material, and a mate above all
// material, a sooner one above a later one.

class SearchThread extends Thread
{
    static final int	MATE = 100000;

    // Material by piece: pawn, rook, knight, bishop, queen; the king counts nothing

    private static final int[] VALUES = {
	0, 0, 100, 0, 0, 0, 500, 0, 300, 0, 300, 0, 900, 0, 0
    };

    private ChessGame	game;
    private ChessCanvas	canvas;
    private int		depth;
    private volatile boolean cancelled = false;

    SearchThread(ChessGame game, ChessCanvas canvas, int depth) {
	this.game = game.copy();
	this.canvas = canvas;
	this.depth = depth;
    }

    // After cancel() returns the canvas is never called back

    void cancel() {
	synchronized (canvas) {
	    cancelled = true;
	}
    }

    public void run() {
	int[] moves = game.generateMoves();
	int bestMove = 0;
	int best = -MATE - 1;

	for (int i = 0; i < moves.length; ++i) {
	    int score = -search(after(game, moves[i]), depth - 1, 1, -MATE - 1, -best);
	    if (score > best) {
		best = score;
		bestMove = moves[i];
	    }
	}
	synchronized (canvas) {
	    if (!cancelled && bestMove != 0) {
		canvas.onSearchResult(bestMove);
	    }
	}
    }

    private int search(ChessGame g, int depth, int ply, int alpha, int beta) {
	if (depth == 0 || cancelled) {
	    return evaluate(g);
	}
	int[] moves = g.generateMoves();
	if (moves.length == 0) {
	    return g.inCheck() ? ply - MATE : 0;
	}
	for (int i = 0; i < moves.length && alpha < beta; ++i) {
	    alpha = Math.max(alpha, -search(after(g, moves[i]), depth - 1, ply + 1, -beta, -alpha));
	}
	return alpha;
    }

    private static ChessGame after(ChessGame g, int move) {
	ChessGame child = g.copy();
	child.play(move);
	return child;
    }

    // Material of the side to move less the other side's

    private static int evaluate(ChessGame g) {
	int score = 0;
	for (int sq = 26; sq <= 117; ++sq) {
	    int side = g.getSide(sq);
	    if (side != -1) {
		int value = VALUES[g.getPiece(sq) % ChessGame.UNMOVED];
		score += side == g.getSideToMove() ? value : -value;
	    }
	}
	return score;
    }
}
