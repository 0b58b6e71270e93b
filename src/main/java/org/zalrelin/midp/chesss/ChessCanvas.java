/*
 * Draws a chessboard on a MIDP canvas and turns keypad and pointer input into moves on a
 * ChessGame, handing the reply to a SearchThread. Every visible change follows the same path:
 * fields change, drawBoard redraws the whole board into an offscreen image, and repaint lets paint
 * copy that image to the screen. The state field drives a small machine (idle, selected, promote,
 * thinking, endgame) shared by the input handlers, the menu callbacks and onSearchResult, which
 * lock the canvas while reading or changing it. Only one search thread may exist at a time, so
 * save, load, new game and the menus call stopSearch first. A saved game is one record holding a
 * version number, the game data, the state and the difficulty.
 */
package org.zalrelin.midp.chesss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.zalrelin.midp.common.SplashCanvas;

class ChessCanvas extends Canvas implements CommandListener
{
    /**
     * Written as a long at the start of each save record; loadGame discards any record whose first
     * long differs.
     */
    static final int	SAVE_VERSION		= 3;
    static final int	RECORD_ID		= 1;
    static final String	EMPTY = "";

    // Chessboard colors

    static final int DARK_SQUARE_COLOR = 0x915a0a;
    static final int LIGHT_SQUARE_COLOR = 0xfadcad;
    static final int BLACK = 0x000000;
    static final int WHITE = 0xffffff;

    /**
     * Replaced by black and white in the constructor on displays reporting fewer than four colors.
     */
    private int darkColor = DARK_SQUARE_COLOR;
    private int lightColor = LIGHT_SQUARE_COLOR;

    static final int SPRITE_WHITE_KING = 1;
    static final int SPRITE_WHITE_QUEEN = 2;
    static final int SPRITE_WHITE_KNIGHT = 3;
    static final int SPRITE_WHITE_ROOK = 4;
    static final int SPRITE_WHITE_BISHOP = 5;
    static final int SPRITE_WHITE_PAWN = 6;
    static final int SPRITE_BLACK_KING = 7;
    static final int SPRITE_BLACK_QUEEN = 8;
    static final int SPRITE_BLACK_KNIGHT = 9;
    static final int SPRITE_BLACK_ROOK = 10;
    static final int SPRITE_BLACK_BISHOP = 11;
    static final int SPRITE_BLACK_PAWN = 12;

    // Maps ranks to square offsets in square array

    static final int[]	ROW_OFFSETS = {
	110, 98, 86, 74, 62, 50, 38, 26
										};

    // Piece images, per sprite one for light and one for dark squares

    Image	blackPawnOnDark	=	null;
    Image	blackPawnOnLight	=	null;
    Image	whitePawnOnDark	=	null;
    Image	whitePawnOnLight	=	null;
    Image	whiteKnightOnDark	=	null;
    Image	whiteKnightOnLight	=	null;
    Image	blackKnightOnDark	=	null;
    Image	blackKnightOnLight	=	null;
    Image	whiteRookOnDark	=	null;
    Image	whiteRookOnLight	=	null;
    Image	blackRookOnDark	=	null;
    Image	blackRookOnLight	=	null;
    Image	whiteBishopOnDark	=	null;
    Image	whiteBishopOnLight	=	null;
    Image	blackBishopOnDark	=	null;
    Image	blackBishopOnLight	=	null;
    Image	whiteQueenOnDark	=	null;
    Image	whiteQueenOnLight	=	null;
    Image	blackQueenOnDark	=	null;
    Image	blackQueenOnLight	=	null;
    Image	whiteKingOnDark	=	null;
    Image	whiteKingOnLight	=	null;
    Image	blackKingOnDark	=	null;
    Image	blackKingOnLight	=	null;

    private static final String TITLE_TEXT = "";

    private static final String MENU_TEXT_V = "";
    private static final String MENU_TEXT_W = "";
    private static final String MENU_TEXT_X = "";
    private static final String MENU_TEXT_Y = "";
    private static final String MENU_TEXT_Z = "";

    private static final String MENU_TEXT_BA = "";
    private static final String MENU_TEXT_BB = "";
    private static final String MENU_TEXT_BC = "";

    SpruceChessMidlet midlet = null;

    /**
     * Holds the complete board picture at canvas size; paint only ever copies it.
     */
    Image		offscreenImage = null;
    Font		font = null;

    /**
     * Size of every piece sprite, taken from one loaded image; drawPiece uses it to center sprites
     * in cells.
     */
    private int pieceImageWidth = 0;
    private int pieceImageHeight = 0;

    public String statusText = EMPTY;

    /**
     * Cell size in pixels, fixed by the constructor; board drawing multiplies by these and pointer
     * mapping divides by them.
     */
    int			cellWidth;
    int			cellHeight;
    int			canvasWidth;
    int			canvasHeight;

    /**
     * Top-left pixel of cell (0, 0); cell (x, y) starts at boardX + x * cellWidth, boardY + y *
     * cellHeight.
     */
    private int	    boardX;
    private int	    boardY;

    private static final int MODE_NONE = 0;
    private static final int MODE_PLAIN = 1;
    private static final int MODE_PREFIXED = 2;

    /**
     * Selects how loadImage builds resource names, which minimum cell size the constructor uses
     * and where drawHighlight puts its frames.
     */
    private int imageLoadMode = MODE_NONE;

    /**
     * Indexed by imageLoadMode.
     */
    private static final int[] minCellWidths = { 6, 9, 14 };
    private static final int[] minCellHeights = { 5, 9, 14 };

    static final int	BOARD_WIDTH = 8;
    static final int	BOARD_HEIGHT = 8;

    /**
     * Column 0 is on the left and row 0 at the top, mapped by ROW_OFFSETS[0] to the highest rank,
     * so the starting cursor (5, 5) is square 55, which squareName calls f3.
     */
    int			cursorRow = BOARD_HEIGHT - 3;
    int			cursorCol = BOARD_WIDTH - 3;
    boolean     hasSelection = false;
    int			selectedRow = BOARD_HEIGHT - 3;
    int			selectedCol = BOARD_WIDTH - 3;
    ChessGame game;
    /**
     * One of the STATE_ constants; keyPressed, pointerPressed and onSearchResult read it under the
     * canvas lock.
     */
    int	    state;
    /**
     * Index chosen in the level menu, 0 to 5; startSearch passes difficulty + 1 to the search.
     */
    int	    difficulty = 0;

    static final int	STATE_IDLE			= 0;
    static final int	STATE_SELECTED		= 1;
    static final int	STATE_PROMOTE		= 2;
    static final int	STATE_THINKING		= 3;
    static final int	STATE_ERROR			= 4;
    static final int	STATE_ENDGAME		= 5;

    /**
     * Moves generated when a destination is clicked, kept until the move is played so promote can
     * find the chosen promotion among them.
     */
    int[]	 legalMoves = null;
    /**
     * Non-null only while a search started by startSearch has neither reported nor been cancelled.
     */
    SearchThread	searchThread = null;

    /**
     * Shared by the level and color menus; commandAction tells them apart by the displayable.
     */
    private Command okCommand = new Command(TITLE_TEXT, Command.OK, 0);
    private Command cancelCommand = new Command(EMPTY, Command.CANCEL, 0);

    private List promotionMenu = null;
    private List levelMenu = null;
    private List colorMenu = null;

    /**
     * Lays out the board, chooses colors, creates the offscreen buffer and loads all sprites, then
     * starts a fresh game.
     */
    ChessCanvas(SpruceChessMidlet midlet) {
	this.midlet = midlet;
	this.canvasWidth = getWidth();
	this.canvasHeight = getHeight();

	this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
	// Split the available area into whole cells and keep cells from
	// being more than two pixels wider than they are high.
	
	int minCellWidth = minCellWidths[imageLoadMode];
	int minCellHeight = minCellHeights[imageLoadMode];

	// One pixel is held back for the border left of and above the board, and the font height for
	// the status line below it.
	int availableWidth = canvasWidth - 1;
	int availableHeight = canvasHeight - font.getHeight() - 1;

	// Example: a 176x208 canvas with a 15-pixel font gives 175 / 8 = 21 and 192 / 8 = 24; no clamp
	// applies, so the board is 168x192 pixels.
	this.cellWidth = Math.max(minCellWidth, availableWidth / BOARD_WIDTH);
	this.cellHeight = Math.max(minCellHeight, availableHeight / BOARD_HEIGHT);

	int cellDiff = cellWidth - cellHeight;

	// Example: 240x160 with a 16-pixel font gives cells 29 wide but 17 high, so the width is cut
	// to 19.
	if (cellDiff > 2) {
	    cellWidth = cellHeight + 2;
	}

	int boardPixelWidth = cellWidth * BOARD_WIDTH;
	int boardPixelHeight = cellHeight *	BOARD_HEIGHT;

	// Centers the board, shifted one pixel left and up for the border but never closer than one
	// pixel to the edge; in the 176x208 example boardX is (8 >> 1) - 1 = 3 and boardY is max(1, (1
	// >> 1) - 1) = 1.
	this.boardX = Math.max(1, ((canvasWidth - boardPixelWidth) >> 1) - 1);
	this.boardY = Math.max(1, ((canvasHeight - font.getHeight() - boardPixelHeight) >> 1) - 1);

	// Monochrome displays get plain black and white squares
	    
	if (midlet.display.numColors() < 4) {
	    darkColor = BLACK;
	    lightColor = WHITE;
	}

	// Any failure here is printed and construction goes on with whichever images were loaded
	// before it.
	try {
	    this.offscreenImage = Image.createImage(canvasWidth, canvasHeight);

	    blackPawnOnDark = this.loadImage(TITLE_TEXT);
	    blackPawnOnLight = this.loadImage(TITLE_TEXT);
	    whitePawnOnDark = this.loadImage(TITLE_TEXT);
	    whitePawnOnLight = this.loadImage(TITLE_TEXT);
	    blackKnightOnDark = this.loadImage(TITLE_TEXT);
	    blackKnightOnLight = this.loadImage(TITLE_TEXT);
	    whiteKnightOnDark = this.loadImage(TITLE_TEXT);
	    whiteKnightOnLight = this.loadImage(TITLE_TEXT);
	    blackRookOnDark = this.loadImage(TITLE_TEXT);
	    blackRookOnLight = this.loadImage(TITLE_TEXT);
	    whiteRookOnDark = this.loadImage(TITLE_TEXT);
	    whiteRookOnLight = this.loadImage(TITLE_TEXT);
	    blackBishopOnDark = this.loadImage(TITLE_TEXT);
	    blackBishopOnLight = this.loadImage(TITLE_TEXT);
	    whiteBishopOnDark = this.loadImage(TITLE_TEXT);
	    whiteBishopOnLight = this.loadImage(TITLE_TEXT);
	    blackQueenOnDark = this.loadImage(TITLE_TEXT);
	    blackQueenOnLight = this.loadImage(TITLE_TEXT);
	    whiteQueenOnDark = this.loadImage(TITLE_TEXT);
	    whiteQueenOnLight = this.loadImage(TITLE_TEXT);
	    blackKingOnDark = this.loadImage(TITLE_TEXT);
	    blackKingOnLight = this.loadImage(TITLE_TEXT);
	    whiteKingOnDark = this.loadImage(TITLE_TEXT);
	    whiteKingOnLight = this.loadImage(TITLE_TEXT);

	} catch (Exception e) {
		System.out.println(TITLE_TEXT + e.getMessage());
	}

	// Every sprite is taken to share the size of this one.
	pieceImageWidth = blackKingOnDark.getWidth();
	pieceImageHeight = blackKingOnDark.getHeight();

	game = new ChessGame();
	newGame();
    }

    /**
     * Cancels any search, resets the game and the selection and redraws; the idle state lets input
     * act on the board again.
     */
    void newGame() {
	stopSearch();
	game.reset();
	state = STATE_IDLE;
	statusText = TITLE_TEXT;
	hasSelection = false;
	drawBoard();
	System.gc();
	repaint();
    }

    /**
     * Reads the saved record, if any, into a separate ChessGame, and the current game is replaced
     * only after the state and difficulty have also been read. A version mismatch or any read
     * error closes and deletes the store, leaving the current game in place. Either way resumeGame
     * then brings display and search in line with the state.
     */
    void loadGame() {
	stopSearch();
	RecordStore rs = null;
	DataInputStream dis = null;
	
	try {
	    rs = RecordStore.openRecordStore(TITLE_TEXT, false);
	    if (rs.getNumRecords() != 0) {
		// The save always occupies record 1, the first record saveGame adds to the store.
		byte[] bytes = rs.getRecord(1);
		dis = new DataInputStream(new ByteArrayInputStream(bytes));
		if (dis.readLong() != SAVE_VERSION) {
		    throw new Exception(EMPTY);
		}
		ChessGame g = new ChessGame();
		g.read(dis);
		
		state = dis.readInt();
		difficulty = dis.readInt();
		dis.close();
		dis = null;
		rs.closeRecordStore();
		rs = null;
		
		game = g;
	    } else {
		rs.closeRecordStore();
	    }
	} catch (Exception e) {
	    try {
		if (dis != null) {
		    dis.close();
		}
		if (rs != null) {
		    rs.closeRecordStore();
		}
		RecordStore.deleteRecordStore(TITLE_TEXT);
	    } catch (Exception e2) {
	    }
	}
	
	resumeGame();
    }

    /**
     * The search is stopped first so that startSearch, which refuses to run while searchThread is
     * set, can restart it after the write if the state is thinking. Version, game, state and
     * difficulty go into one buffer stored as record 1, added on the first save and overwritten
     * after that. Errors are ignored, but the finally block still closes stream and store.
     */
    void saveGame() {
	stopSearch();
	RecordStore rs = null;
	DataOutputStream dos = null;
	
	try {
	    rs = RecordStore.openRecordStore(TITLE_TEXT, true);
	    ByteArrayOutputStream bos = new ByteArrayOutputStream(512);
	    dos = new DataOutputStream(bos);

	    dos.writeLong(SAVE_VERSION);
	    game.write(dos);
		
	    dos.writeInt(state);
	    dos.writeInt(difficulty);
		
	    if (rs.getNumRecords() == 0) {
		rs.addRecord(bos.toByteArray(), 0, bos.size());
	    } else {
		rs.setRecord(1, bos.toByteArray(), 0, bos.size());
	    }
	} catch (Exception e) {
	} finally {
	    try {
		if (dos != null) {
		    dos.close();
		    dos = null;
		}
		if (rs != null) {
		    rs.closeRecordStore();
		    rs = null;
		}
	    } catch (Exception e) {
	    }
	}
	if (state == STATE_THINKING) {
	    startSearch();
	}
    }

    /**
     * Used after loading and after menus: a thinking state starts a new search (callers have
     * already cleared searchThread with stopSearch), an endgame keeps its state, and every other
     * state, selected and promote included, falls back to idle with no selection.
     */
    void resumeGame() {
	if (state == STATE_THINKING) {
	    startSearch();
	} else if (state == STATE_ENDGAME) {
	    statusText = TITLE_TEXT;
	    drawBoard();
	    repaint();
	} else {
	    this.state = STATE_IDLE;
	    this.statusText = TITLE_TEXT;
	    this.hasSelection = false;
	    drawBoard();
	    repaint();
	}
    }

    /**
     * Draws the label for code pos in cell (x, y), black on light squares and white on dark ones,
     * two pixels in from the cell's left edge; the position is not offset by boardX or boardY.
     * Codes 1 to 10 come in pairs sharing one label, 11 and 12 each have their own, and any other
     * code draws EMPTY.
     */
    public void paintLabel(Graphics g, int pos, int x, int y) {
	int offset = 2;

	if (isLightSquare(x, y)) {
	    g.setColor(BLACK);
	} else {
	    g.setColor(WHITE);
	}

	String text = EMPTY;

	switch (pos) {
	case  1: text = MENU_TEXT_Y; break;
	case  2: text = MENU_TEXT_Y; break;

	case  3: text = MENU_TEXT_Z; break;
	case  4: text = MENU_TEXT_Z; break;
	case  5: text = MENU_TEXT_BA; break;
	case  6: text = MENU_TEXT_BA; break;
	case  7: text = MENU_TEXT_BB; break;
	case  8: text = MENU_TEXT_BB; break;
	case  9: text = MENU_TEXT_BC; break;
	case 10: text = MENU_TEXT_BC; break;
	case 11: text = MENU_TEXT_W; break;
	case 12: text = MENU_TEXT_V; break;
	}
	    
	g.drawString(text, x * cellWidth + offset, y * cellHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Only copies the offscreen buffer, so anything drawBoard has not yet drawn stays invisible.
     */
    public void paint(Graphics g) {
	g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Redraws everything into the offscreen image in order: background, squares and pieces, cursor
     * frame, selection frame (drawn last so it wins where the two overlap), border and status
     * text. Callers follow it with repaint.
     */
    private void drawBoard() {
	Graphics g = offscreenImage.getGraphics();
	g.setColor(WHITE);
	g.fillRect(0, 0, canvasWidth, canvasHeight);
	g.setColor(BLACK);
	g.setFont(font);
	    
	int x, y;

	for (x = 0; x < BOARD_WIDTH; ++x) {
	    for (y = 0; y < BOARD_HEIGHT; ++y) {
		boolean isLight = this.isLightSquare(x, y);

		if (!isLight) {
		    g.setColor(darkColor);
		} else {
		    g.setColor(lightColor);
		}

		g.fillRect(boardX + x * cellWidth, boardY + y * cellHeight, cellWidth, cellHeight);
		int sprite = getPieceSpriteId(x, y);

		if (sprite != 0) {
		    drawPiece(g, sprite, x, y);
		}
	    }
	}

	//Draw cursor

	drawHighlight(g, cursorCol, cursorRow, isLightSquare(cursorCol, cursorRow));

	if (hasSelection) {
	    drawHighlight(g, selectedCol, selectedRow, isLightSquare(selectedCol, selectedRow));
	}

	// Draw border:

	g.setColor(BLACK);
	// The border lies one pixel outside the cells on every side, which is why boardX and boardY
	// are at least 1.
	g.drawRect(boardX - 1, boardY - 1, BOARD_WIDTH * cellWidth + 1, BOARD_HEIGHT * cellHeight + 1);
	g.drawString(this.statusText, canvasWidth >> 1,
		     boardY + BOARD_HEIGHT * cellHeight, Graphics.TOP | Graphics.HCENTER);

    }

    // Draw a double-thickness contrasting frame around the cell XY

    private void drawHighlight(Graphics g, int x, int y, boolean onLightSquare) {
	// With imageLoadMode at MODE_NONE the outer frame lies one pixel outside the cell and the
	// inner one on its edge; otherwise both stay inside the cell. On a light square the outer
	// frame is white and the inner black, reversed on dark squares.
	if (imageLoadMode != MODE_NONE) {
	    if (onLightSquare) {
		g.setColor(WHITE);
	    } else {
		g.setColor(BLACK);
	    }
	    g.drawRect(boardX + x * cellWidth,
		       boardY + y * cellHeight, cellWidth - 1, cellHeight - 1);

	    if (onLightSquare) {
		g.setColor(BLACK);
	    } else {
		g.setColor(WHITE);
	    }
	    g.drawRect(boardX + x * cellWidth + 1,
		       boardY + y * cellHeight + 1, cellWidth - 3, cellHeight - 3);
	} else {
	    if (onLightSquare) {
		g.setColor(WHITE);
	    } else {
		g.setColor(BLACK);
	    }

	    g.drawRect(boardX + x * cellWidth - 1,
		       boardY + y * cellHeight - 1, cellWidth + 1, cellHeight + 1);

	    if (onLightSquare) {
		g.setColor(BLACK);
	    } else {
		g.setColor(WHITE);
	    }
	    g.drawRect(boardX + x * cellWidth,
		       boardY + y * cellHeight, cellWidth - 1, cellHeight - 1);
	}
    }

    /**
     * Centers the sprite in cell (x, y), choosing the variant for the square's color. Example: a
     * 21-pixel cell and a 16-pixel sprite give an offset of 5 / 2 = 2; a sprite larger than the
     * cell gets offset 0 and spills right and down. Unknown piece ids draw nothing.
     */
    public void drawPiece(Graphics g, int piece, int x, int y) {
	boolean onDarkSquare = !isLightSquare(x, y);

	int xOffset = Math.max(0, (cellWidth - pieceImageWidth) / 2)
	    , yOffset = Math.max(0, (cellHeight - pieceImageHeight) / 2);

	xOffset += boardX;
	yOffset += boardY;

	switch (piece) {
	case SPRITE_WHITE_KING:
	    if (onDarkSquare) {
		g.drawImage(whiteKingOnDark, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    } else {
		g.drawImage(whiteKingOnLight, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    }
	    break;

	case SPRITE_WHITE_QUEEN: 
	    if (onDarkSquare) {
		g.drawImage(whiteQueenOnDark, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    } else {
		g.drawImage(whiteQueenOnLight, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    }
	    break;

	case SPRITE_WHITE_KNIGHT:  
	    if (onDarkSquare) {
		g.drawImage(whiteKnightOnDark, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    } else {
		g.drawImage(whiteKnightOnLight, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    }
	    break;

	case SPRITE_WHITE_ROOK:  
	    if (onDarkSquare) {
		g.drawImage(whiteRookOnDark, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    } else {
		g.drawImage(whiteRookOnLight, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    }
	    break;

	case SPRITE_WHITE_BISHOP: 
	    if (onDarkSquare) {
		g.drawImage(whiteBishopOnDark, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    } else {
		g.drawImage(whiteBishopOnLight, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    }
	    break;

	case SPRITE_WHITE_PAWN: 
	    if (onDarkSquare) {
		g.drawImage(whitePawnOnDark, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    } else {
		g.drawImage(whitePawnOnLight, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    }
	    break;

	case SPRITE_BLACK_KING:
	    if (onDarkSquare) {
		g.drawImage(blackKingOnDark, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    } else {
		g.drawImage(blackKingOnLight, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    }
	    break;

	case SPRITE_BLACK_QUEEN:
	    if (onDarkSquare) {
		g.drawImage(blackQueenOnDark, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    } else {
		g.drawImage(blackQueenOnLight, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    }
	    break;

	case SPRITE_BLACK_KNIGHT:
	    if (onDarkSquare) {
		g.drawImage(blackKnightOnDark, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    } else {
		g.drawImage(blackKnightOnLight, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    }
	    break;

	case SPRITE_BLACK_ROOK:
	    if (onDarkSquare) {
		g.drawImage(blackRookOnDark, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    } else {
		g.drawImage(blackRookOnLight, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    }
	    break;

	case SPRITE_BLACK_BISHOP:
	    if (onDarkSquare) {
		g.drawImage(blackBishopOnDark, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    } else {
		g.drawImage(blackBishopOnLight, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    }
	    break;

	case SPRITE_BLACK_PAWN:
	    if (onDarkSquare) {
		g.drawImage(blackPawnOnDark, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    } else {
		g.drawImage(blackPawnOnLight, x * cellWidth + xOffset, y * cellHeight + yOffset, Graphics.TOP | Graphics.LEFT);
	    }
	    break;
	}
    }
    
    /**
     * Squares where column plus row is even are light, so the top-left square (0, 0), a8, is light
     * and a1 at (0, 7) is dark.
     */
    boolean isLightSquare(int x, int y) {
	return (((x + y) % 2) == 0);
    }
    
    /**
     * All input is ignored while the search runs; the check holds the same canvas lock that
     * onSearchResult takes when it changes the state. Key 5 or FIRE acts on the square; 2, 8, 4
     * and 6 or the arrows move the cursor and wrap at the edges, so moving down from row 7 lands
     * on row 0.
     */
    public void keyPressed(int keyCode) {
	synchronized (this) {
	    if (state == STATE_THINKING) {
		return;
	    }
	}
	int gameAction = getGameAction(keyCode);
	if (keyCode == '5' || gameAction == FIRE) {
	    handleSquareClick();
	    return;
	}
	if (keyCode == '8' || gameAction == DOWN) {
	    ++cursorRow;
	    if (cursorRow > BOARD_HEIGHT - 1) {
		cursorRow = 0;
	    }
	    drawBoard();
	    repaint();
	    return;
	}
	if (keyCode == '2' || gameAction == UP) {
	    --cursorRow;
	    if (cursorRow < 0) {
		cursorRow = BOARD_HEIGHT - 1;
	    }
	    drawBoard();
	    repaint();
	    return;
	}
	if (keyCode == '4' || gameAction == LEFT) {
	    --cursorCol;
	    if (cursorCol < 0) {
		cursorCol = BOARD_WIDTH - 1;
	    }
	    drawBoard();
	    repaint();
	    return;
	}
	if (keyCode == '6' || gameAction == RIGHT) {
	    ++cursorCol;
	    if (cursorCol > BOARD_WIDTH - 1) {
		cursorCol = 0;
	    }
	    drawBoard();
	    repaint();
	    return;
	}
	repaint();
    }

    /**
     * Maps a tap to a cell by integer division and then acts as a FIRE press there. Example:
     * boardX 3, cellWidth 21 and x = 50 give (50 - 3) / 21 = 2, column c. Taps right of or below
     * the board give an index of 8 or more and are dropped.
     */
    protected void pointerPressed(int x, int y) {
	synchronized (this) {
	    if (state == STATE_THINKING) {
		return;
	    }
	}
	// Ignore taps left of or above the board
	if (x < boardX || y < boardY) {
	    return;
	}
	int cellX = (x - boardX) / cellWidth;
	int cellY = (y - boardY) / cellHeight;
	if (cellX >= BOARD_WIDTH || cellY >= BOARD_HEIGHT) {
	    return;
	}
	cursorCol = cellX;
	cursorRow = cellY;
	drawBoard();
	handleSquareClick();
	repaint();
    }

    /**
     * Acts on the cursor square according to state and returns true when a piece was selected or a
     * move was played or put on hold for promotion. When idle, only a piece of the side to move
     * can be selected. When selected, the cursor square is the destination; if no legal move
     * reaches it from the selected square the selection is dropped, so switching to another own
     * piece takes a second click. The error state throws; other states return false.
     */
    boolean handleSquareClick() {
	int sq = toIndex(cursorCol, cursorRow);
	switch (state) {
	case STATE_IDLE:
	    if (game.getSide(sq) == -1) {
		repaint();
		return false;
	    }
	    if (game.getSide(sq) != game.getSideToMove()) {
		statusText = TITLE_TEXT;
		drawBoard();
		repaint();
		return false;
	    }

	    state = STATE_SELECTED;
	    statusText = squareName(sq, true);
	    selectedRow = cursorRow;
	    selectedCol = cursorCol;
	    hasSelection = true;

	    drawBoard();
	    repaint();
	    return true;
	case STATE_SELECTED:
	    int fromSq = toIndex(selectedCol, selectedRow);
	    legalMoves = game.generateMoves();
	    int selMoveIndex = game.findMove(legalMoves, fromSq, sq);
	    if (selMoveIndex == -1) {
		//cancel selection
		statusText = TITLE_TEXT;
		state = STATE_IDLE;
		hasSelection = false;
		drawBoard();
		repaint();
		return false;
	    }
	    statusText = squareName(legalMoves[selMoveIndex], false);
	    drawBoard();
	    repaint();
	    // Forces the move text onto the screen before the promotion menu appears or the search
	    // begins.
	    serviceRepaints();
	    int promotion = ChessGame.getPromotion(legalMoves[selMoveIndex]);
	    // Only a move whose promotion field names one of these four pieces opens the menu; playing
	    // it waits for promote.
	    if (promotion == ChessGame.QUEEN || promotion == ChessGame.ROOK || promotion == ChessGame.KNIGHT || promotion == ChessGame.BISHOP) {
		statusText = TITLE_TEXT;
		drawBoard();
		repaint();
		state = STATE_PROMOTE;
		// Show promotion menu:
		promotionMenu = new List(TITLE_TEXT, List.IMPLICIT);
		// Menu order queen, knight, bishop, rook matches the index mapping in commandAction; side
		// 0 is white.
		promotionMenu.append(MENU_TEXT_W, game.getSideToMove() == 0 ? whiteQueenOnLight : blackQueenOnLight);
		promotionMenu.append(MENU_TEXT_V, game.getSideToMove() == 0 ? whiteKnightOnLight : blackKnightOnLight);
		promotionMenu.append(MENU_TEXT_X, game.getSideToMove() == 0 ? whiteBishopOnLight : blackBishopOnLight);
		promotionMenu.append(MENU_TEXT_Y, game.getSideToMove() == 0 ? whiteRookOnLight : blackRookOnLight);
		promotionMenu.setCommandListener(this);
		midlet.display.setCurrent(promotionMenu);
		return true;
	    } else {
		game.makeMove(legalMoves[selMoveIndex]);
		legalMoves = null;
		hasSelection = false;
		state = STATE_IDLE;
		drawBoard();
		repaint();
		// A search is started only while the game goes on.
		if (game.status == ChessGame.STATUS_MATE || game.status == ChessGame.STATUS_STALEMATE) {
		    statusText = game.status == ChessGame.STATUS_MATE ? TITLE_TEXT : TITLE_TEXT;
		    state = STATE_ENDGAME;
		    drawBoard();
		    repaint();
		    return true;
		}
		startSearch();
		return true;
	    }
	case STATE_ERROR:
	    throw new Error(TITLE_TEXT);
	default:
	    break;
	}
	return false;
    }

    /**
     * Called from the promotion menu with the chosen piece type; the destination is still the
     * cursor square and legalMoves still holds the moves generated at the click. If no matching
     * promotion is found it returns at once. After the move, mate or stalemate ends the game;
     * otherwise startSearch runs and sets the thinking state.
     */
    public void promote(int moveType) {
	midlet.display.setCurrent(this);
	int fromSq = toIndex(selectedCol, selectedRow);
	int toSq = toIndex(cursorCol, cursorRow);
	int moveIndex = game.findPromotion(legalMoves, fromSq, toSq, moveType);
	if (moveIndex == -1) {
	    return;
	}
	game.makeMove(legalMoves[moveIndex]);
	hasSelection = false;
	legalMoves = null;
	drawBoard();
	repaint();
	serviceRepaints();
	if (game.status == ChessGame.STATUS_MATE || game.status == ChessGame.STATUS_STALEMATE) {
	    statusText = game.status == ChessGame.STATUS_MATE ? TITLE_TEXT : TITLE_TEXT;
	    state = STATE_ENDGAME;
	    drawBoard();
	    repaint();
	    return;
	}
	startSearch();
    }

    /**
     * Handles all three menus. OK on the level menu stores the index as difficulty. OK on the
     * color menu maps index 0 to side 1 and 1 to side 0; if that differs from the player's current
     * side, the state toggles between thinking and idle so the search takes over the side to move
     * or hands it back. Cancel changes nothing. Every menu is then dropped and, except after a
     * promotion, the canvas returns and resumeGame starts a search if the state is now thinking.
     */
    public void commandAction(Command c, Displayable d) {
	boolean resume = true;
	if (d == levelMenu && c == okCommand) {
	    difficulty = levelMenu.getSelectedIndex();
	} else if (d == colorMenu && c == okCommand) {
	    int side = colorMenu.getSelectedIndex();
	    side = (side == 0 ? 1 : 0);
	    if (side == getSideIndex()) {
		// No need to do anything
	    } else {
		if (state == STATE_THINKING) {
		    state = STATE_IDLE;
		} else {
		    this.state = STATE_THINKING;
		}
	    }
	} else if (d == promotionMenu && c == List.SELECT_COMMAND) {
	    int piece = 0;
	    switch (promotionMenu.getSelectedIndex()) {
	    case 0: piece = ChessGame.QUEEN; break;
	    case 1: piece = ChessGame.KNIGHT; break;
	    case 2: piece = ChessGame.BISHOP; break;
	    case 3: piece = ChessGame.ROOK; break;
	    }
	    promote(piece);
	    resume = false;
	}
	promotionMenu = null;
	levelMenu = null;
	colorMenu = null;

	if (resume) {
	    midlet.display.setCurrent(this);
	    resumeGame();
	}

	System.gc();
    }

    public void showColorMenu() {
	stopSearch();

	String[] choices = {
			    TITLE_TEXT,
			    TITLE_TEXT
	};

	colorMenu = new List(TITLE_TEXT, List.EXCLUSIVE, choices, null);
	colorMenu.addCommand(okCommand);
	colorMenu.addCommand(cancelCommand);

	// Preselects with the same inverted mapping commandAction uses: side 1 shows as row 0.
	colorMenu.setSelectedIndex(getSideIndex() == 1 ? 0 : 1, true);

	colorMenu.setCommandListener(this);
	midlet.display.setCurrent(colorMenu);
    }

    /**
     * Returns the side the player controls, from whose turn it is and whether the search is
     * running. Example: side 0 to move while thinking means the search plays side 0, so 1 is
     * returned; side 1 to move while idle also gives 1. Any state other than thinking counts as
     * the player's turn.
     */
    public int getSideIndex() {
	if ((game.getSideToMove() == 0 && state == STATE_THINKING)
	    || (game.getSideToMove() == 1 && state != STATE_THINKING)) {
	    return 1;
	}
	return 0;
    }

    public void showLevelMenu() {
	// The flag is read before the menu opens and flipped afterwards only when SplashCanvas.enabled
	// is set.
	boolean toggled = SpruceChessMidlet.toggled;
	stopSearch();

	String[] choices = {
	    TITLE_TEXT,
	    TITLE_TEXT,
	    TITLE_TEXT,
	    TITLE_TEXT,
	    TITLE_TEXT,
	    TITLE_TEXT
	};
	
	levelMenu = new List(TITLE_TEXT, List.EXCLUSIVE, choices, null);
	levelMenu.addCommand(okCommand);
	levelMenu.addCommand(cancelCommand);
	
	levelMenu.setSelectedIndex(difficulty, true);
	
	levelMenu.setCommandListener(this);
	midlet.display.setCurrent(levelMenu);

        if (SplashCanvas.enabled) {
            SpruceChessMidlet.toggled = !toggled;
        }
    }

    /**
     * Throws an Error if a search thread already exists, so callers must stop or finish the old
     * search first. The thinking state is set and drawn before the thread starts, so input is
     * already blocked when a result can arrive.
     */
    void startSearch() {
	if (searchThread != null) {
	    throw new Error(TITLE_TEXT);
	}
	this.state = STATE_THINKING;
	statusText = TITLE_TEXT;
	drawBoard();

	repaint();
	searchThread = new SearchThread(game, this, difficulty + 1);
	searchThread.start();
    }

    /**
     * Cancels and forgets the thread but leaves the state as it is, so a later resumeGame or
     * saveGame can restart the search.
     */
    void stopSearch() {
	if (searchThread == null) {
	    return;
	}
	searchThread.cancel();
	searchThread = null;
    }

    /**
     * Plays the reported move only if the state is still thinking, then either ends the game on
     * mate or stalemate or returns to idle with the move in the status text. The state check and
     * change happen under the lock the input handlers use; clearing searchThread and redrawing
     * happen after it, whatever the state was.
     */
    public void onSearchResult(int bestMove) {
	synchronized (this) {
	    if (state == STATE_THINKING) {
		game.makeMove(bestMove);
		String moveName = squareName(bestMove, false);
		if (game.status == ChessGame.STATUS_MATE || game.status == ChessGame.STATUS_STALEMATE) {
		    statusText = game.status == ChessGame.STATUS_MATE ? TITLE_TEXT : TITLE_TEXT;
		    state = STATE_ENDGAME;
		} else {
		    state = STATE_IDLE;
		    statusText = moveName + TITLE_TEXT;
		}
	    }
	}
	searchThread = null;
	drawBoard();
	repaint();
    }

    /**
     * Turns the squares of a move into algebraic text: only the origin when from is true,
     * otherwise origin then target. Example: a move from 26 to 50 gives file 0 rank 0, then file 0
     * rank 2, so a1 followed by a3.
     */
    String squareName(int move, boolean from) {
	StringBuffer sb = new StringBuffer(8);
	int fromX = ChessGame.getFrom(move);
	int toX = ChessGame.getTo(move);
	sb.append((char) ('a' + fileOf(fromX)));
	sb.append((char) ('1' + rankOf(fromX)));

	if (!from) {
	    sb.append((char) ('a' + fileOf(toX)));
	    sb.append((char) ('1' + rankOf(toX)));
	    sb.append(EMPTY);
	}
	return sb.toString();
    }

    /**
     * Builds the resource name as imageLoadMode directs. If the resource cannot be read, a fully
     * transparent cell-sized image takes its place so the board still draws; other errors reach
     * the constructor's catch.
     */
    private Image loadImage(String filename) throws IOException {
	try {
	    if (imageLoadMode == MODE_PLAIN) {
		return Image.createImage(filename);
	    } else if (imageLoadMode == MODE_PREFIXED) {
		return Image.createImage(TITLE_TEXT + filename);
	    }
	    return Image.createImage(TITLE_TEXT + filename);
	} catch (IOException e) {
	    // Missing art: a blank, fully transparent placeholder
	    return Image.createRGBImage(new int[cellWidth * cellHeight], cellWidth, cellHeight, true);
	}
    }

    /**
     * Rows are 12 indices apart, starting at 110 for row 0, and columns add directly, so (0, 7) is
     * 26 and (7, 0) is 117.
     */
    int toIndex(int x, int y) {
	return ROW_OFFSETS[y] + x;
    }

    /**
     * Counts ranks from 0 at index 26: (50 - 26) / 12 = 2, the third rank.
     */
    int rankOf(int x) {
	return (x - 26) / 12;
    }
    
    /**
     * The remainder gives the file, e.g. (55 - 26) % 12 = 5, file f; meaningful for indices
     * toIndex produces.
     */
    int fileOf(int x) {
	return (x - 26) % 12;
    }

    /**
     * Returns 0 for an empty square, otherwise the sprite for the piece's side and type. Rooks and
     * kings may carry the UNMOVED flag and map to the same sprite either way; any other piece code
     * raises an Error.
     */
    int getPieceSpriteId(int x, int y) {
	int pos = toIndex(x, y);
	int side = game.getSide(pos);
	int type = game.getPiece(pos);

	if (side == -1) {
	    return 0;
	}
	
	switch (type) {
	case ChessGame.PAWN:
	    return side == 0 ? SPRITE_WHITE_PAWN : SPRITE_BLACK_PAWN;
	case ChessGame.ROOK:
	case ChessGame.ROOK + ChessGame.UNMOVED:
	    return side == 0 ? SPRITE_WHITE_ROOK : SPRITE_BLACK_ROOK;
	case ChessGame.KNIGHT:
	    return side == 0 ? SPRITE_WHITE_KNIGHT : SPRITE_BLACK_KNIGHT;
	case ChessGame.BISHOP:
	    return side == 0 ? SPRITE_WHITE_BISHOP : SPRITE_BLACK_BISHOP;
	case ChessGame.QUEEN:
	    return side == 0 ? SPRITE_WHITE_QUEEN : SPRITE_BLACK_QUEEN;
	case ChessGame.KING:
	case ChessGame.KING + ChessGame.UNMOVED:
	    return side == 0 ? SPRITE_WHITE_KING : SPRITE_BLACK_KING;
	default:
	    throw new Error(TITLE_TEXT);
	}
    }
}
