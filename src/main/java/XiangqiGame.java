/*
 * Runs a Xiangqi game on a MIDP canvas, where side 0 is moved from the keypad and side 1 by a
 * search. setupLevel fills the static piecePositions table from the default set, a chapter layout
 * or a handicapped stage. resetBoard and placePieces then mirror that table into board, whose
 * squares hold a slot number, or 32 when empty. onKeyPressed checks the player's move with
 * isLegalMove, applies it with movePiece and sets aiPending; tick then schedules a GameTimerTask,
 * chooseMove searches copies of the position with negamax, generateMoves and sortCandidates, sets
 * searchDone and cancels that timer, and tick plays bestPiece to bestTarget. paint and tick draw
 * and advance one frame each: they slide pieces, show hints and run the win or loss sequence,
 * which calls setupLevel again or switches screens. Board, cursor, selection and search results
 * are static and shared, so any code touching them must keep currentSide, sideToMove and gamePhase
 * consistent.
 */
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;

/**
 * Coordinates throughout are (x, y), with x in 1..9 and y in 1..10. Side 0 starts on y 10 and
 * advances toward smaller y, while side 1 starts on y 1. Slots 0..15 belong to side 0 and 16..31
 * to side 1, each in the same order: general, two advisors, two bishops, two horses, two chariots,
 * two cannons, five soldiers. A slot whose x is 0 is off the board.
 */
public final class XiangqiGame {
	/**
	 * Shared source for randomUpTo, which the particle and spark effects use; the search never
	 * draws on it.
	 */
	private static Random rng = new Random();
	/**
	 * Number of best-ordered candidates that get the full-depth search after sorting, both at the
	 * root in chooseMove and at inner nodes in negamax; setupLevel overwrites it per game mode.
	 * The trim only happens after an ordering probe, so with searchDepth 1 every generated move is
	 * searched.
	 */
	private static byte maxCandidates = 25;
	/**
	 * Plies searched, counting the root move. negamax decrements it once per ply and scores the
	 * position statically when it reaches 0, so 1 means each candidate is judged right after it is
	 * played. setupLevel sets it per mode; 5 is the value before that.
	 */
	private static byte searchDepth = 5;
	/**
	 * Piece type per slot, read by isLegalMove: 0..6 for side 0 and 7..13 for the same pieces of
	 * side 1, so subtracting 7 gives the side-0 counterpart. Index 32, the empty-square marker,
	 * maps to -1, which matches no case; index 0, the side-0 general, is 0 by the array default.
	 */
	private static int[] slotTypes;
	/**
	 * Instance alias of slotTypes, set in the constructor; isLegalMove reads types through this
	 * field.
	 */
	private int[] pieceTypes;

	/**
	 * Side-independent kind per slot, 0 general through 6 soldier, used to index the value tables
	 * in the evaluation. Slots 0 and 16 keep the default 0, and index 32 is -1.
	 */
	private static int[] slotKinds;

	/**
	 * Side of each slot: 0 for slots 0..15 by default, 1 for 16..31 and -1 for 32, so an empty
	 * square never compares equal to either side in the capture and ownership tests.
	 */
	private static int[] slotSides;

	/**
	 * First slot of each side, 0 and 16, which is also that side's general; the search uses
	 * slotStarts[other side] to find the opposing general.
	 */
	private static int[] slotStarts;

	/**
	 * Last slot of each side, its fifth soldier; the side loops run from slotStarts to slotEnds
	 * inclusive.
	 */
	private static int[] slotEnds;

	/**
	 * Base value per kind, indexed general, advisor, bishop, horse, chariot, cannon, soldier.
	 */
	private static int[] pieceValues;

	/**
	 * Percentage of each base value taken out of the fixed part and paid back through mobility or
	 * position: horse 20, chariot 10, soldier 40, the others 0.
	 */
	private static int[] pieceDiscounts;

	private static int[] pieceNetValues;

	private static int[] pieceBonuses;

	private static int[] soldierBonuses;
	private static int[][][] positionBonuses;
	static {
		int table[] = new int[33];
		table[1] = 1;
		table[2] = 1;
		table[3] = 2;
		table[4] = 2;
		table[5] = 3;
		table[6] = 3;
		table[7] = 4;
		table[8] = 4;
		table[9] = 5;
		table[10] = 5;
		table[11] = 6;
		table[12] = 6;
		table[13] = 6;
		table[14] = 6;
		table[15] = 6;
		table[16] = 7;
		table[17] = 8;
		table[18] = 8;
		table[19] = 9;
		table[20] = 9;
		table[21] = 10;
		table[22] = 10;
		table[23] = 11;
		table[24] = 11;
		table[25] = 12;
		table[26] = 12;
		table[27] = 13;
		table[28] = 13;
		table[29] = 13;
		table[30] = 13;
		table[31] = 13;
		// Slot 32, the empty marker, gets -1, so a board square holding 32 matches no piece type.
		table[32] = -1;
		slotTypes = table;

	}
	static {
		int table[] = new int[33];
		table[1] = 1;
		table[2] = 1;
		table[3] = 2;
		table[4] = 2;
		table[5] = 3;
		table[6] = 3;
		table[7] = 4;
		table[8] = 4;
		table[9] = 5;
		table[10] = 5;
		table[11] = 6;
		table[12] = 6;
		table[13] = 6;
		table[14] = 6;
		table[15] = 6;
		// Slot 16 stays at 0, giving the side-1 general the same kind as slot 0; from 17 on, the
		// side-1 kinds repeat those of slots 1..15.
		table[17] = 1;
		table[18] = 1;
		table[19] = 2;
		table[20] = 2;
		table[21] = 3;
		table[22] = 3;
		table[23] = 4;
		table[24] = 4;
		table[25] = 5;
		table[26] = 5;
		table[27] = 6;
		table[28] = 6;
		table[29] = 6;
		table[30] = 6;
		table[31] = 6;
		table[32] = -1;
		slotKinds = table;
	}

	static {
		int table[] = new int[33];
		// Slots 16..31 are side 1; slots 0..15 keep the default 0.
		table[16] = 1;
		table[17] = 1;
		table[18] = 1;
		table[19] = 1;
		table[20] = 1;
		table[21] = 1;
		table[22] = 1;
		table[23] = 1;
		table[24] = 1;
		table[25] = 1;
		table[26] = 1;
		table[27] = 1;
		table[28] = 1;
		table[29] = 1;
		table[30] = 1;
		table[31] = 1;
		table[32] = -1;
		slotSides = table;
	}

	static {
		int table[] = new int[2];
		// Side 0 starts at slot 0 by the array default, and side 1 at 16.
		table[1] = 16;
		slotStarts = table;
	}

	static {
		int table[] = { 15, 31 };
		slotEnds = table;
	}

	static {
		// Static blocks run in textual order, so these base values and the discounts below must be
		// built before the derived tables that read them.
		int table[] = { 300, 300, 300, 500, 850, 500, 300 };
		pieceValues = table;
	}

	static {
		int table[] = new int[7];
		table[3] = 20;
		table[4] = 10;
		table[6] = 40;
		pieceDiscounts = table;
	}

	static {
		// Fixed part of each value is the base minus the discount percent, giving 300, 300, 300,
		// 400, 765, 500 and 180 for the seven kinds. Example for the horse: 500 - 500 * 20 / 100 =
		// 400.
		int table[] = { pieceValues[0] - ((pieceValues[0] * pieceDiscounts[0]) / 100),
				pieceValues[1] - ((pieceValues[1] * pieceDiscounts[1]) / 100),
				pieceValues[2] - ((pieceValues[2] * pieceDiscounts[2]) / 100),
				pieceValues[3] - ((pieceValues[3] * pieceDiscounts[3]) / 100),
				pieceValues[4] - ((pieceValues[4] * pieceDiscounts[4]) / 100),
				pieceValues[5] - ((pieceValues[5] * pieceDiscounts[5]) / 100),
				pieceValues[6] - ((pieceValues[6] * pieceDiscounts[6]) / 100) };
		pieceNetValues = table;
	}

	static {
		int table[] = new int[7];
		// Score per reachable square is twice the discounted amount, divided by 4 for the first
		// three kinds, 8 for horses and 17 for chariots and cannons. Only the horse (1000 * 20 /
		// 100 / 8 = 25) and the chariot (1700 * 10 / 100 / 17 = 10) come out non-zero. The soldier
		// entry is never set and stays 0, because soldiers score by position instead.
		table[0] = (((2 * pieceValues[0]) * pieceDiscounts[0]) / 100) / 4;
		table[1] = (((2 * pieceValues[1]) * pieceDiscounts[1]) / 100) / 4;
		table[2] = (((2 * pieceValues[2]) * pieceDiscounts[2]) / 100) / 4;
		table[3] = (((2 * pieceValues[3]) * pieceDiscounts[3]) / 100) / 8;
		table[4] = (((2 * pieceValues[4]) * pieceDiscounts[4]) / 100) / 17;
		table[5] = (((2 * pieceValues[5]) * pieceDiscounts[5]) / 100) / 17;
		pieceBonuses = table;
	}

	static {
		// Soldier bonus by position level 0..4, read from positionBonuses, computed as (2 * level
		// * 300 * 40 / 100) / 4, which gives 0, 60, 120, 180 and 240.
		int table[] = {
				((((0 * pieceValues[6]) * pieceDiscounts[6]) / 100) / 4),
				((((2 * pieceValues[6]) * pieceDiscounts[6]) / 100) / 4),
				((((4 * pieceValues[6]) * pieceDiscounts[6]) / 100) / 4),
				((((6 * pieceValues[6]) * pieceDiscounts[6]) / 100) / 4),
				((((8 * pieceValues[6]) * pieceDiscounts[6]) / 100) / 4) };
		soldierBonuses = table;
	}

	static {
		// Soldier position levels, indexed [side][y][x]. The 12 rows of 11 keep every on-board y
		// and x in range, and also the y that a removed soldier keeps. Side 0's table rises toward
		// y 2..3, deep in side 1's half, and side 1's table mirrors it toward y 8..9; most squares
		// are 0.
		int[][][] bonuses = new int[2][][];
		{
			int[][] side0Rows = new int[12][];
			side0Rows[0] = new int[11];
			side0Rows[1] = new int[11];
			{
				// Row y 2 for side 0 gives levels 1, 2, 3, 4, 4, 4, 3, 2, 1 across x 1..9, highest
				// on the central files.
				int row[] = new int[11];
				row[1] = 1;
				row[2] = 2;
				row[3] = 3;
				row[4] = 4;
				row[5] = 4;
				row[6] = 4;
				row[7] = 3;
				row[8] = 2;
				row[9] = 1;
				side0Rows[2] = row;
			}
			{
				int row[] = new int[11];
				row[1] = 1;
				row[2] = 2;
				row[3] = 3;
				row[4] = 4;
				row[5] = 4;
				row[6] = 4;
				row[7] = 3;
				row[8] = 2;
				row[9] = 1;
				side0Rows[3] = row;
			}
			{
				int row[] = new int[11];
				row[1] = 1;
				row[2] = 2;
				row[3] = 3;
				row[4] = 3;
				row[5] = 3;
				row[6] = 3;
				row[7] = 3;
				row[8] = 2;
				row[9] = 1;
				side0Rows[4] = row;
			}
			{
				int row[] = new int[11];
				row[1] = 1;
				row[2] = 1;
				row[3] = 1;
				row[4] = 1;
				row[5] = 1;
				row[6] = 1;
				row[7] = 1;
				row[8] = 1;
				row[9] = 1;
				side0Rows[5] = row;
			}
			{
				// Row y 6 gives level 1 only at x 3 and 7.
				int row[] = new int[11];
				row[3] = 1;
				row[7] = 1;
				side0Rows[6] = row;
			}
			{
				// Row y 7 gives level 2 only at x 5, so a soldier on its start square (1, 7) earns
				// bonus 0.
				int row[] = new int[11];
				row[5] = 2;
				side0Rows[7] = row;
			}
			side0Rows[8] = new int[11];
			side0Rows[9] = new int[11];
			side0Rows[10] = new int[11];
			side0Rows[11] = new int[11];
			bonuses[0] = side0Rows;

		}
		{
			// Side 1's rows mirror side 0's about the river (y maps to 11 - y): y 4 and 5 match
			// side 0's y 7 and 6, and y 7..9 carry the high levels.
			int[][] side1Rows = new int[12][];
			side1Rows[0] = new int[11];
			side1Rows[1] = new int[11];
			side1Rows[2] = new int[11];
			side1Rows[3] = new int[11];
			{
				int row[] = new int[11];
				row[5] = 2;
				side1Rows[4] = row;
			}
			{
				int row[] = new int[11];
				row[3] = 1;
				row[7] = 1;
				side1Rows[5] = row;
			}
			{
				int row[] = new int[11];
				row[1] = 1;
				row[2] = 1;
				row[3] = 1;
				row[4] = 1;
				row[5] = 1;
				row[6] = 1;
				row[7] = 1;
				row[8] = 1;
				row[9] = 1;
				side1Rows[6] = row;
			}
			{
				int row[] = new int[11];
				row[1] = 1;
				row[2] = 2;
				row[3] = 3;
				row[4] = 3;
				row[5] = 3;
				row[6] = 3;
				row[7] = 3;
				row[8] = 2;
				row[9] = 1;
				side1Rows[7] = row;
			}
			{
				int row[] = new int[11];
				row[1] = 1;
				row[2] = 2;
				row[3] = 3;
				row[4] = 4;
				row[5] = 4;
				row[6] = 4;
				row[7] = 3;
				row[8] = 2;
				row[9] = 1;
				side1Rows[8] = row;
			}
			{
				int row[] = new int[11];
				row[1] = 1;
				row[2] = 2;
				row[3] = 3;
				row[4] = 4;
				row[5] = 4;
				row[6] = 4;
				row[7] = 3;
				row[8] = 2;
				row[9] = 1;
				side1Rows[9] = row;
			}
			side1Rows[10] = new int[11];
			side1Rows[11] = new int[11];
			bonuses[1] = side1Rows;

		}
		positionBonuses = bonuses;
	}

	/**
	 * Chapter start positions for game mode 1, one array per chapter, read by setupLevel as
	 * triples (x, y, slot). Example: chapter 0 puts slot 11 on (3, 2), slot 0 on (6, 10) and slot
	 * 16 on (5, 3). Entries left unset are 0, so a triple with no third value places slot 0.
	 */
	private int[][] initialLayouts;
	/**
	 * Search copy of piecePositions. negamax moves pieces in it and undoes each change, so it
	 * matches piecePositions again when chooseMove returns.
	 */
	private int[][] savedPositions;
	/**
	 * Set by chooseMove once bestPiece and bestTarget are ready; tick applies the move and clears
	 * the flag.
	 */
	private boolean searchDone;
	/**
	 * Positions saved just before the player's move; the star key restores them, and paint draws
	 * the last move from them.
	 */
	private int[][] prevPositions;
	/**
	 * Counts the first paint calls after a level starts, to choose the piece image; see paint.
	 */
	private int frameCounter;

	SoundPlayer music;
	/**
	 * 35 particles of 7 shorts each: x, y, frame, fall speed, burst x speed, drift and burst y
	 * speed.
	 */
	private short[][] particles;
	/**
	 * Call counter of updateParticles, 0..40; the value 0 re-seeds every particle.
	 */
	private int particleTick;
	/**
	 * Sprite handles of the last three capture effects, four sprites each, oldest in row 0; -1
	 * marks an empty entry.
	 */
	private int[][] animHandles;

	// ---- sprite handles ----------------------------------------------------
	private int bannerSprite;
	/**
	 * Handles into Renderer for the sliding move sprites and the result banner; -1 means none, and
	 * tick checks for >= 0 before moving one.
	 */
	private int cursorSprite;
	private int spareSprite;
	private int moveSprite;
	private int trailSprite;
	private int bubbleSprite;

	/**
	 * Per-spark state for drawSparks, allocated on its first call. Each array has sparkCount
	 * entries, except sparkFrame, which has 7.
	 */
	private byte[] sparkX;
	private byte[] sparkDirection;
	private byte[] sparkSpacing;
	private byte[] sparkDelta;
	private byte[] sparkStep;
	private byte[] sparkFrame;
	private short[] sparkPos;
	private short[] sparkY;
	private byte sparkCount; // -1 = not yet set up

	// ---- pieces ------------------------------------------------------------
	static int[][] piecePositions; // [slot][0..1]

	// ---- gameplay ---------------------------------------------------------
	private static int[][] board;
	private static int currentSide; // side to move on the board: 0 or 1
	private static int gamePhase; // 0 = side 0 won, 1 = side 1 won, 2 = playing
	/**
	 * Slot chosen by chooseMove; 32 means no move was found, and tick then moves nothing.
	 */
	private static int bestPiece;
	/**
	 * Destination (x, y) for bestPiece.
	 */
	private static int[] bestTarget;
	/**
	 * Root move list of the last search, as parallel arrays of slot and (x, y), reordered in place
	 * by sortCandidates.
	 */
	private static byte[] candidatePieces;
	private static byte[][] candidateTargets;
	/**
	 * Positions visited by negamax in the current search; reset at the start and end of
	 * chooseMove.
	 */
	private static int nodeCount;
	private static int sideToMove; // side to move inside the search
	/**
	 * Scratch value written by addCandidate.
	 */
	private int occupant;
	/**
	 * Cleared whenever a finished game is reset.
	 */
	private static boolean endFlag;
	/**
	 * Cursor square in board coordinates, x 1..9 and y 1..10; tick also uses it as the slide
	 * target for side 1's sprites.
	 */
	public static int cursorX;
	public static int cursorY;
	/**
	 * Slot picked with the select key, 32 for none; input only ever stores side-0 slots, below 16.
	 */
	public static int selectedPiece;

	/**
	 * Slot that side 1 last moved, 32 for none. While it is set, paint highlights that move and
	 * the star key can undo back to prevPositions.
	 */
	private int movingPiece;

	/**
	 * Counts frames after blinkTimer passes 18; the value 1 drops the move sprite handles.
	 */
	private int winTicks;
	/**
	 * Pixel step per frame for the sliding move sprites; trailSpeed is the same for the trail
	 * sprite.
	 */
	private byte stepSpeed;
	private byte blinkTimer;
	private byte trailSpeed;
	/**
	 * Frames held before side 1 may act. tick forces it to 0 once the banner sprite reports -9999,
	 * and sets it back to 12 after a move or at game end.
	 */
	private byte pauseTimer;
	/**
	 * Frames to wait after the player's move before the search timer starts; onKeyPressed sets 7.
	 */
	private byte delayTimer;
	/**
	 * Set by the player's move and cleared when tick starts the search timer, so only one timer is
	 * started per move.
	 */
	private boolean aiPending;
	/**
	 * Frame count of the win or loss sequence; the level moves on once it exceeds 40.
	 */
	private int endCounter;
	/**
	 * Occupant of the destination square before the last movePiece, or 32 if the square was empty.
	 */
	private byte prevTarget;
	private byte movedPiece;
	/**
	 * Board coordinates of the last move, used to steer the slide animations in tick and paint.
	 */
	private byte oldX, oldY;
	private byte newX, newY;
	/**
	 * Frames left in the slide of side 1's piece; movePiece sets 4 and paint counts it down.
	 */
	private int animFrames;
	/**
	 * Slot of the piece that made the last capture shown with effects; -1 before any capture.
	 */
	private int lastMoved;
	/**
	 * Phase 0..5 of drawPieceArt, advanced once per call.
	 */
	private byte shapePhase;

	static {
		// Static start state: every slot is off the board until setupLevel runs, the game is in
		// progress and the cursor is on (5, 8).
		piecePositions = new int[32][2];
		// Sized 11 x 12 so that x 0..10 and y 0..11 exist. A one-square probe from the edge, such
		// as a horse leg next to x 9 or y 10, then reads a margin square that stays 32 instead of
		// leaving the array. Probes from x 1 or y 1 land on index 0, which is also 32.
		board = new int[11][12];
		gamePhase = 2;
		nodeCount = 0;
		endFlag = false;
		cursorX = 5;
		cursorY = 8;
		selectedPiece = 32;
	}

	// -----------------------------------------------------------------------
	/** Lay pieces out on the board array from the coordinates table. */
	private void resetBoard() {
		// Always hands the turn to side 0, then rebuilds board from piecePositions.
		currentSide = 0;
		placePieces(board, piecePositions);
	}

	/**
	 * Clears the whole 11 x 12 grid to 32, margin included, then writes each slot number at its
	 * (x, y). Slots with x 0 are off the board and skipped; if two slots share a square, the
	 * higher slot is written last and stays.
	 */
	private static void placePieces(int[][] board, int[][] pieces) {
		for (int col = 0; col < 11; col++) {
			for (int row = 0; row < 12; row++) {
				board[col][row] = 32;
			}
		}
		int piece = 0;
		while (piece < 32) {
			if (pieces[piece][0] > 0) {
				board[pieces[piece][0]][pieces[piece][1]] = piece;
			}
			piece++;
		}
	}

	// =======================================================================
	// GAME LOGIC (chess engine)
	// =======================================================================

	final void chooseMove() {
		// Finds the best move for side currentSide and leaves it in bestPiece and bestTarget. The
		// search runs on copies, savedPositions and workBoard, so the live board and
		// piecePositions are untouched while it runs. At the end it sets searchDone and cancels
		// the timer, and tick picks up the result.
		nodeCount = 0;
		int[][] workBoard = new int[11][12];
		for (int slot = 0; slot < 32; slot++) {
			savedPositions[slot][0] = piecePositions[slot][0];
			savedPositions[slot][1] = piecePositions[slot][1];
		}
		// generateMoves reads the static sideToMove to pick which slots to expand, so it must be
		// set before the first call; negamax flips it per ply and flips it back before returning.
		sideToMove = currentSide;
		for (int col = 0; col < 11; col++) {
			for (int row = 0; row < 12; row++) {
				workBoard[col][row] = board[col][row];
			}
		}
		// Stays 32 if no move scores above -10000, for example when no move is generated; tick
		// then skips movePiece.
		bestPiece = 32;
		bestTarget = new int[2];
		// Room for 125 moves, more than the 60 that pushCandidate accepts.
		candidatePieces = new byte[125];
		candidateTargets = new byte[125][2];
		// One-element array, so that generateMoves can return the move count by reference.
		int[] moveCount = new int[1];
		this.generateMoves(workBoard, savedPositions, candidatePieces, candidateTargets, moveCount);
		// Ordering pass: each root move is scored searchDepth - 2 plies deep. The bound grows with
		// the best score so far, so later probes can stop early inside negamax. Example: depth 5
		// probes each move 3 plies deep before the real 5-ply search.
		if (searchDepth >= 2) {
			int[] candidates = new int[125];
			int alpha = -10000;
			for (int cand = 0; cand < moveCount[0]; cand++) {
				// negamax returns scores already negated, so val is from the root mover's side.
				int val = this.negamax(workBoard, savedPositions, candidatePieces[cand], candidateTargets[cand], alpha,
						searchDepth - 2);
				candidates[cand] = val;
				if (val > alpha) {
					alpha = val;
				}
			}
			// Sorts every candidate by probe score, highest first, then keeps only the top
			// maxCandidates. An empty list returns from the sort at once. Example: 40 moves with
			// maxCandidates 10 leave the 10 best-probed moves for the full search.
			this.sortCandidates(candidates, candidatePieces, candidateTargets, 0, moveCount[0] - 1);
			moveCount[0] = Math.min(maxCandidates, moveCount[0]);
		}
		// Full search in sorted order; each call gets the best score so far as its bound.
		int alpha = -10000;
		for (int cand = 0; cand < moveCount[0]; cand++) {
			int val = this.negamax(workBoard, savedPositions, candidatePieces[cand], candidateTargets[cand], alpha,
					searchDepth);
			// The strict comparison keeps the earliest move on ties, which after sorting is the
			// one with the better or equal probe score.
			if (val > alpha) {
				alpha = val;
				bestPiece = candidatePieces[cand];
				bestTarget[0] = candidateTargets[cand][0];
				bestTarget[1] = candidateTargets[cand][1];
			}
		}
		// tick reads the result on a later frame; nodeCount is reset for the next search.
		searchDone = true;
		nodeCount = 0;
		stopAiTimer();
	}

	/**
	 * Plays piece to target on board and pieces, scores the result for the side then to move, and
	 * returns that score negated, so the caller sees it from the mover's side. depth counts the
	 * plies left including this move and is decremented first; at 0 the position is scored
	 * statically. bound is the caller's best score so far. Every return puts board, pieces and
	 * sideToMove back as they were, except the general capture, which returns before changing the
	 * position.
	 */
	private int negamax(int[][] board, int[][] pieces, byte piece, byte[] target, int bound, int depth) {
		nodeCount++;
		int[] scores = new int[1];
		int captured = 32;
		int oldRow = pieces[piece][0];
		int oldCol = pieces[piece][1];
		int result;
		// Checks for an enemy piece on the target; slotSides of the empty marker is -1, which
		// never equals the opposite side.
		if (slotSides[board[target[0]][target[1]]] == (sideToMove != 0 ? 0 : 1)) {
			// Taking a general, slot 0 or 16, ends the line at once with 9999, above the 9700
			// given for merely attacking one.
			if ((captured = board[target[0]][target[1]]) == 0 || captured == 16) {
				return 9999;
			}
			// Only x is cleared, which marks the piece as removed; y is left alone, and the undo
			// copies target back into both coordinates.
			pieces[captured][0] = 0;
		}
		// One ply is used by this move, so depth 1 on entry goes straight to the static
		// evaluation.
		depth--;
		// Board first: the target square gets the mover and the origin is emptied; then the
		// mover's coordinates take target's values.
		board[target[0]][target[1]] = piece;
		board[oldRow][oldCol] = 32;
		copyBytesToInts(pieces[piece], target);
		// The opponent is now to move, both for generateMoves and for the evaluation below.
		sideToMove = sideToMove != 0 ? 0 : 1;
		if (depth > 0) {
			byte[] moveSlots = new byte[125];
			byte[][] moveDests = new byte[125][2];
			this.generateMoves(board, pieces, moveSlots, moveDests, scores);
			// With two or more plies left, the replies are first probed two plies shallower with
			// the widest bound, -10000, and then sorted by that score. Example: depth 3 after the
			// decrement probes each reply with depth 1, which the child decrements to 0 and scores
			// statically.
			if (depth >= 2) {
				int[] probeScores = new int[125];
				int bestProbe = -10000;
				for (int cand = 0; cand < scores[0]; cand++) {
					int val = this.negamax(board, pieces, moveSlots[cand], moveDests[cand], -10000, depth - 2);
					probeScores[cand] = val;
					if (val > bestProbe) {
						bestProbe = val;
					}
				}
				this.sortCandidates(probeScores, moveSlots, moveDests, 0, scores[0] - 1);
				// Cutoff when the probe already finds a reply good enough that this move cannot
				// beat the caller's best: from the caller's side the move is worth -bestProbe,
				// which is at most bound. State is restored before returning. Example: bound 150
				// and bestProbe -120 give 120, so the full search is skipped.
				if (bestProbe >= -bound) {
					pieces[piece][0] = oldRow;
					pieces[piece][1] = oldCol;
					board[oldRow][oldCol] = piece;
					if (captured != 32) {
						board[target[0]][target[1]] = captured;
						copyBytesToInts(pieces[captured], target);
					} else {
						board[target[0]][target[1]] = 32;
					}
					sideToMove = sideToMove != 0 ? 0 : 1;
					return -bestProbe;
				}
				// Only the best-probed maxCandidates replies get the full search.
				scores[0] = Math.min(maxCandidates, scores[0]);
			}
			// Each reply is searched at the remaining depth, with the best reply score so far as
			// its bound.
			int alpha = -10000;
			for (int cand = 0; cand < scores[0]; cand++) {
				int val = this.negamax(board, pieces, moveSlots[cand], moveDests[cand], alpha, depth);
				if (val > alpha) {
					alpha = val;
				}
			}
			// When the best reply reaches -bound, the caller's move is no better than its best.
			// This branch and the path below restore the same state, and both return -alpha.
			if (alpha >= -bound) {
				pieces[piece][0] = oldRow;
				pieces[piece][1] = oldCol;
				board[oldRow][oldCol] = piece;
				if (captured != 32) {
					board[target[0]][target[1]] = captured;
					copyBytesToInts(pieces[captured], target);
				} else {
					board[target[0]][target[1]] = 32;
				}
				sideToMove = sideToMove != 0 ? 0 : 1;
				return -alpha;
			}
			result = alpha;
		} else {
			// Static evaluation from the view of mySide, the side to move after the played move.
			// It first walks every live piece of both sides, using the same movement rules as
			// generateMoves but going through addCandidate, which also records squares held by the
			// piece's own side.
			int mySide = sideToMove;
			this.occupant = 0;
			// Bonus per slot, earned from the pieces it attacks or defends.
			int[] myScores = new int[32];
			// Holds the reachable-square count per slot until the scoring loop turns it into the
			// piece's value.
			int[] pieceNet = new int[32];
			// attacks[a][t] is 1 when slot a reaches the square holding slot t, whatever side t is
			// on.
			int[][] attacks = new int[32][32];
			// Plus one per friendly slot reaching the piece and minus one per enemy slot; below 0
			// means more attackers than defenders.
			int[] defendCount = new int[32];
			// Marks targets whose 20 percent defence bonus has already been paid, so only the
			// lowest-numbered defender earns it.
			boolean[] netAdded = new boolean[32];
			int myTotal = 0;
			for (int pt = 0; pt <= 31; pt++) {
				int pr;
				if ((pr = pieces[pt][0]) == 0) {
					continue;
				}
				int pc = pieces[pt][1];
				switch (pt) {
				case 0: { // === general: side 0
					// Generals on the same x face each other when every square between them is
					// empty; the scan runs upward from slot 16's y to slot 0's y.
					if (pieces[0][0] == pieces[16][0]) {
						boolean blocked = false;
						for (int cc = pieces[16][1] + 1; cc < pieces[0][1]; cc++) {
							if (board[pr][cc] != 32) {
								blocked = true;
								break;
							}
						}
						if (!blocked) {
							this.addCandidate(0, pr, pieces[16][1], board, attacks, pieceNet);
						}
					}
					int rr;
					// Palace of side 0: y 8..10 and x 4..6, one orthogonal step at a time.
					if ((rr = pc + 1) <= 10)
						this.addCandidate(0, pr, rr, board, attacks, pieceNet);
					if ((rr = pc - 1) >= 8)
						this.addCandidate(0, pr, rr, board, attacks, pieceNet);
					if ((rr = pr + 1) <= 6)
						this.addCandidate(0, rr, pc, board, attacks, pieceNet);
					if ((rr = pr - 1) >= 4)
						this.addCandidate(0, rr, pc, board, attacks, pieceNet);
					break;
				}
				case 1:
				case 2: { // === advisors: side 0
					int rr, rc;
					// Diagonal steps, kept inside the same 3 x 3 box.
					if ((rr = pr + 1) <= 6 && (rc = pc + 1) <= 10)
						this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					if ((rr = pr + 1) <= 6 && (rc = pc - 1) >= 8)
						this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					if ((rr = pr - 1) >= 4 && (rc = pc + 1) <= 10)
						this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					if ((rr = pr - 1) >= 4 && (rc = pc - 1) >= 8)
						this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					break;
				}
				case 3:
				case 4: { // === bishops: side 0
					int rr, rc;
					// Two-square diagonal move, allowed only when the eye square between is empty;
					// y >= 6 keeps the piece on side 0's half.
					if ((rr = pr + 2) <= 9 && (rc = pc + 2) <= 10 && isEmptyAt(pr + 1, pc + 1, board))
						this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					if ((rr = pr + 2) <= 9 && (rc = pc - 2) >= 6 && isEmptyAt(pr + 1, pc - 1, board))
						this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					if ((rr = pr - 2) >= 1 && (rc = pc + 2) <= 10 && isEmptyAt(pr - 1, pc + 1, board))
						this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					if ((rr = pr - 2) >= 1 && (rc = pc - 2) >= 6 && isEmptyAt(pr - 1, pc - 1, board))
						this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					break;
				}
				case 5:
				case 6: { // === horses: side 0
					int rr, rc;
					// A blocked leg square next to the horse rules out both jumps that pass it.
					// Example: from (2, 10), an occupied (2, 9) removes (3, 8) and (1, 8).
					if (isEmptyAt(pr + 1, pc, board)) {
						if ((rr = pr + 2) <= 9 && (rc = pc + 1) <= 10)
							this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
						if ((rr = pr + 2) <= 9 && (rc = pc - 1) >= 1)
							this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					}
					if (isEmptyAt(pr - 1, pc, board)) {
						if ((rr = pr - 2) >= 1 && (rc = pc + 1) <= 10)
							this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
						if ((rr = pr - 2) >= 1 && (rc = pc - 1) >= 1)
							this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					}
					if (isEmptyAt(pr, pc + 1, board)) {
						if ((rr = pr + 1) <= 9 && (rc = pc + 2) <= 10)
							this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
						if ((rr = pr - 1) >= 1 && (rc = pc + 2) <= 10)
							this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					}
					if (isEmptyAt(pr, pc - 1, board)) {
						if ((rr = pr + 1) <= 9 && (rc = pc - 2) >= 1)
							this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
						if ((rr = pr - 1) >= 1 && (rc = pc - 2) >= 1)
							this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					}
					break;
				}
				case 7:
				case 8: { // === chariots: side 0
					int rr, rc;
					boolean blocked = false;
					// Each direction records the empty squares, then the first occupied square of
					// either side, and stops there.
					for (rr = pr + 1; rr <= 9 && !blocked; rr++) {
						if (isEmptyAt(rr, pc, board)) {
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
						} else {
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
							blocked = true;
						}
					}
					blocked = false;
					for (rr = pr - 1; rr >= 1 && !blocked; rr--) {
						if (isEmptyAt(rr, pc, board)) {
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
						} else {
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
							blocked = true;
						}
					}
					blocked = false;
					for (rc = pc + 1; rc <= 10 && !blocked; rc++) {
						if (isEmptyAt(pr, rc, board)) {
							this.addCandidate(pt, pr, rc, board, attacks, pieceNet);
						} else {
							this.addCandidate(pt, pr, rc, board, attacks, pieceNet);
							blocked = true;
						}
					}
					blocked = false;
					for (rc = pc - 1; rc >= 1 && !blocked; rc--) {
						if (isEmptyAt(pr, rc, board)) {
							this.addCandidate(pt, pr, rc, board, attacks, pieceNet);
						} else {
							this.addCandidate(pt, pr, rc, board, attacks, pieceNet);
							blocked = true;
						}
					}
					break;
				}
				case 9:
				case 10: { // === cannons: side 0
					int rr, rc;
					boolean jumping = false;
					// Before the screen, every empty square is reachable and the screen itself is
					// not recorded. After it, empty squares are skipped and only the next occupied
					// square is recorded.
					for (rr = pr + 1; rr <= 9; rr++) {
						if (jumping) {
							if (isEmptyAt(rr, pc, board))
								continue;
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
							break;
						}
						if (isEmptyAt(rr, pc, board)) {
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
						} else {
							jumping = true;
						}
					}
					jumping = false;
					for (rr = pr - 1; rr >= 1; rr--) {
						if (jumping) {
							if (isEmptyAt(rr, pc, board))
								continue;
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
							break;
						}
						if (isEmptyAt(rr, pc, board)) {
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
						} else {
							jumping = true;
						}
					}
					jumping = false;
					for (rc = pc + 1; rc <= 10; rc++) {
						if (jumping) {
							if (isEmptyAt(pr, rc, board))
								continue;
							this.addCandidate(pt, pr, rc, board, attacks, pieceNet);
							break;
						}
						if (isEmptyAt(pr, rc, board)) {
							this.addCandidate(pt, pr, rc, board, attacks, pieceNet);
						} else {
							jumping = true;
						}
					}
					jumping = false;
					for (rc = pc - 1; rc >= 1; rc--) {
						if (jumping) {
							if (isEmptyAt(pr, rc, board))
								continue;
							this.addCandidate(pt, pr, rc, board, attacks, pieceNet);
							break;
						}
						if (isEmptyAt(pr, rc, board)) {
							this.addCandidate(pt, pr, rc, board, attacks, pieceNet);
						} else {
							jumping = true;
						}
					}
					break;
				}
				case 11:
				case 12:
				case 13:
				case 14:
				case 15: { // === soldiers: side 0
					int rr;
					// Side-0 soldiers always step toward smaller y, and once at y 5 or less they
					// also step sideways along x.
					if ((rr = pc - 1) >= 1) {
						this.addCandidate(pt, pr, rr, board, attacks, pieceNet);
					}
					if (pc <= 5) {
						if ((rr = pr + 1) <= 9) {
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
						}
						if ((rr = pr - 1) >= 1) {
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
						}
					}
					break;
				}
				case 16: { // === general: side 1
					// Mirror of the slot-0 test: the side-1 general may reach slot 0's square
					// along a clear file.
					if (pieces[0][0] == pieces[16][0]) {
						boolean blocked = false;
						for (int cc = pieces[16][1] + 1; cc < pieces[0][1]; cc++) {
							if (board[pr][cc] != 32) {
								blocked = true;
								break;
							}
						}
						if (!blocked) {
							this.addCandidate(16, pr, pieces[0][1], board, attacks, pieceNet);
						}
					}
					int rr;
					// Palace of side 1: y 1..3 and x 4..6.
					if ((rr = pc + 1) <= 3)
						this.addCandidate(16, pr, rr, board, attacks, pieceNet);
					if ((rr = pc - 1) >= 1)
						this.addCandidate(16, pr, rr, board, attacks, pieceNet);
					if ((rr = pr + 1) <= 6)
						this.addCandidate(16, rr, pc, board, attacks, pieceNet);
					if ((rr = pr - 1) >= 4)
						this.addCandidate(16, rr, pc, board, attacks, pieceNet);
					break;
				}
				case 17:
				case 18: { // === advisors: side 1
					int rr, rc;
					if ((rr = pr + 1) <= 6 && (rc = pc + 1) <= 3)
						this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					if ((rr = pr + 1) <= 6 && (rc = pc - 1) >= 1)
						this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					if ((rr = pr - 1) >= 4 && (rc = pc + 1) <= 3)
						this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					if ((rr = pr - 1) >= 4 && (rc = pc - 1) >= 1)
						this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					break;
				}
				case 19:
				case 20: { // === bishops: side 1
					int rr, rc;
					// Side-1 bishops stay on y 5 or less.
					if ((rr = pr + 2) <= 9 && (rc = pc + 2) <= 5 && isEmptyAt(pr + 1, pc + 1, board))
						this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					if ((rr = pr + 2) <= 9 && (rc = pc - 2) >= 1 && isEmptyAt(pr + 1, pc - 1, board))
						this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					if ((rr = pr - 2) >= 1 && (rc = pc + 2) <= 5 && isEmptyAt(pr - 1, pc + 1, board))
						this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					if ((rr = pr - 2) >= 1 && (rc = pc - 2) >= 1 && isEmptyAt(pr - 1, pc - 1, board))
						this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					break;
				}
				case 21:
				case 22: { // === horses: side 1
					int rr, rc;
					if (isEmptyAt(pr + 1, pc, board)) {
						if ((rr = pr + 2) <= 9 && (rc = pc + 1) <= 10)
							this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
						if ((rr = pr + 2) <= 9 && (rc = pc - 1) >= 1)
							this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					}
					if (isEmptyAt(pr - 1, pc, board)) {
						if ((rr = pr - 2) >= 1 && (rc = pc + 1) <= 10)
							this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
						if ((rr = pr - 2) >= 1 && (rc = pc - 1) >= 1)
							this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					}
					if (isEmptyAt(pr, pc + 1, board)) {
						if ((rr = pr + 1) <= 9 && (rc = pc + 2) <= 10)
							this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
						if ((rr = pr - 1) >= 1 && (rc = pc + 2) <= 10)
							this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					}
					if (isEmptyAt(pr, pc - 1, board)) {
						if ((rr = pr + 1) <= 9 && (rc = pc - 2) >= 1)
							this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
						if ((rr = pr - 1) >= 1 && (rc = pc - 2) >= 1)
							this.addCandidate(pt, rr, rc, board, attacks, pieceNet);
					}
					break;
				}
				case 23:
				case 24: { // === chariots: side 1
					int rr, rc;
					boolean blocked = false;
					for (rr = pr + 1; rr <= 9 && !blocked; rr++) {
						if (isEmptyAt(rr, pc, board)) {
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
						} else {
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
							blocked = true;
						}
					}
					blocked = false;
					for (rr = pr - 1; rr >= 1 && !blocked; rr--) {
						if (isEmptyAt(rr, pc, board)) {
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
						} else {
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
							blocked = true;
						}
					}
					blocked = false;
					for (rc = pc + 1; rc <= 10 && !blocked; rc++) {
						if (isEmptyAt(pr, rc, board)) {
							this.addCandidate(pt, pr, rc, board, attacks, pieceNet);
						} else {
							this.addCandidate(pt, pr, rc, board, attacks, pieceNet);
							blocked = true;
						}
					}
					blocked = false;
					for (rc = pc - 1; rc >= 1 && !blocked; rc--) {
						if (isEmptyAt(pr, rc, board)) {
							this.addCandidate(pt, pr, rc, board, attacks, pieceNet);
						} else {
							this.addCandidate(pt, pr, rc, board, attacks, pieceNet);
							blocked = true;
						}
					}
					break;
				}
				case 25:
				case 26: { // === cannons: side 1
					int rr, rc;
					boolean jumping = false;
					for (rr = pr + 1; rr <= 9; rr++) {
						if (jumping) {
							if (isEmptyAt(rr, pc, board))
								continue;
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
							break;
						}
						if (isEmptyAt(rr, pc, board)) {
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
						} else {
							jumping = true;
						}
					}
					jumping = false;
					for (rr = pr - 1; rr >= 1; rr--) {
						if (jumping) {
							if (isEmptyAt(rr, pc, board))
								continue;
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
							break;
						}
						if (isEmptyAt(rr, pc, board)) {
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
						} else {
							jumping = true;
						}
					}
					jumping = false;
					for (rc = pc + 1; rc <= 10; rc++) {
						if (jumping) {
							if (isEmptyAt(pr, rc, board))
								continue;
							this.addCandidate(pt, pr, rc, board, attacks, pieceNet);
							break;
						}
						if (isEmptyAt(pr, rc, board)) {
							this.addCandidate(pt, pr, rc, board, attacks, pieceNet);
						} else {
							jumping = true;
						}
					}
					jumping = false;
					for (rc = pc - 1; rc >= 1; rc--) {
						if (jumping) {
							if (isEmptyAt(pr, rc, board))
								continue;
							this.addCandidate(pt, pr, rc, board, attacks, pieceNet);
							break;
						}
						if (isEmptyAt(pr, rc, board)) {
							this.addCandidate(pt, pr, rc, board, attacks, pieceNet);
						} else {
							jumping = true;
						}
					}
					break;
				}
				case 27:
				case 28:
				case 29:
				case 30:
				case 31: { // === soldiers: side 1
					int rr;
					// Side-1 soldiers step toward larger y, and from y 6 on they also step
					// sideways.
					if ((rr = pc + 1) <= 10) {
						this.addCandidate(pt, pr, rr, board, attacks, pieceNet);
					}
					if (pc >= 6) {
						if ((rr = pr + 1) <= 9) {
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
						}
						if ((rr = pr - 1) >= 1) {
							this.addCandidate(pt, rr, pc, board, attacks, pieceNet);
						}
					}
					break;
				}
				}
			}
			// one of our pieces attacks the opponent's general
			int checker;
			// If the side to move attacks the opposing general, the position scores a flat 9700
			// for it, and the material count below is skipped.
			for (checker = slotStarts[mySide]; checker <= slotEnds[mySide]; checker++) {
				if (attacks[checker][slotStarts[mySide != 0 ? 0 : 1]] == 0)
					continue;
				myTotal = 9700;
				break;
			}
			// checker ends one past slotEnds only when the loop found no attack on the general.
			if (checker > slotEnds[mySide]) {
				// === score position ===
				for (int pt = 0; pt < 32; pt++) {
					int kind = slotKinds[pt];
					// Value = fixed part + reachable squares * per-square score. Example: a horse
					// reaching 6 squares is 400 + 6 * 25 = 550, a chariot reaching 12 is 765 + 12
					// * 10 = 885, and a cannon is 500 however mobile. Removed slots get a value
					// too, but the totals leave them out.
					pieceNet[pt] = pieceNetValues[kind] + pieceNet[pt] * pieceBonuses[kind];
					switch (kind) {
					case 6: { // soldiers: position bonus
						// Soldiers add the bonus for their square. Example: a side-0 soldier on
						// (5, 3) has level positionBonuses[0][3][5] = 4, so 180 + 240 = 420; on
						// its start square (1, 7), level 0 leaves 180.
						pieceNet[pt] += soldierBonuses[positionBonuses[slotSides[pt]][pieces[pt][1]][pieces[pt][0]]];
						break;
					}
					}
				}
				// Every attack pair adds to the attacker's bonus and to the target's balance.
				for (int attacker = 0; attacker < 32; attacker++) {
					for (int target2 = 0; target2 < 32; target2++) {
						if (attacks[attacker][target2] == 0)
							continue;
						if (slotSides[attacker] != slotSides[target2]) {
							// Attacking an enemy earns a quarter of its value. Example: reaching a
							// 500 cannon adds 125.
							myScores[attacker] += (pieceNet[target2] * 25) / 100;
							defendCount[target2]--;
						} else {
							// Covering a friend counts as one defence, and earns a fifth of the
							// friend's value once per target.
							defendCount[target2]++;
							if (!netAdded[target2]) {
								myScores[attacker] += (pieceNet[target2] * 20) / 100;
								netAdded[target2] = true;
							}
						}
					}
				}
				// Adds the value and bonus of every live piece of the side to move.
				for (int pt = slotStarts[mySide]; pt <= slotEnds[mySide]; pt++) {
					if (pieces[pt][0] == 0)
						continue;
					myTotal += pieceNet[pt] + myScores[pt];
				}
				boolean threatened = false;
				int attackerPt = 32;
				// Subtracts opposing pieces in slot order, stopping at the first one that attacks
				// the side to move's general and remembering it as the checker.
				for (int pt = slotStarts[mySide != 0 ? 0 : 1]; pt <= slotEnds[mySide != 0 ? 0 : 1]; pt++) {
					if (pieces[pt][0] != 0) {
						myTotal -= pieceNet[pt] + myScores[pt];
					}
					if (attacks[pt][slotStarts[mySide]] == 0)
						continue;
					threatened = true;
					attackerPt = pt;
					break;
				}
				int pt2;
				// When not in check, or when the checker is itself more attacked than defended,
				// the side to move is credited with the most valuable opposing piece that is more
				// attacked than defended. The || also keeps defendCount, which has no index 32,
				// from being read when nothing gives check.
				if (!threatened || defendCount[attackerPt] < 0) {
					int highest;
					highest = 0;
					for (pt2 = slotStarts[mySide != 0 ? 0 : 1]; pt2 <= slotEnds[mySide != 0 ? 0 : 1]; pt2++) {
						if (defendCount[pt2] < 0 && pieceNet[pt2] > highest) {
							highest = pieceNet[pt2];
						}
					}
					myTotal += highest;
				} else {
					int highest;
					highest = 0;
					// In check by a piece it cannot profitably take, the side to move is instead
					// charged with its own most valuable piece that is more attacked than
					// defended.
					for (pt2 = slotStarts[mySide]; pt2 <= slotEnds[mySide]; pt2++) {
						if (defendCount[pt2] < 0 && pieceNet[pt2] > highest) {
							highest = pieceNet[pt2];
						}
					}
					myTotal -= highest;
				}
			}
			result = myTotal;
		}
		// Undo for the full-search and static paths: the mover goes back to its origin, then the
		// target square gets back the captured slot, with both coordinates copied from target, or
		// 32.
		pieces[piece][0] = oldRow;
		pieces[piece][1] = oldCol;
		board[oldRow][oldCol] = piece;
		if (captured != 32) {
			copyBytesToInts(pieces[captured], target);
			board[target[0]][target[1]] = captured;
		} else {
			board[target[0]][target[1]] = 32;
		}
		// sideToMove is flipped back to the mover before returning.
		sideToMove = sideToMove != 0 ? 0 : 1;
		// Negated so that the caller compares scores from its own side.
		return -result;
	}

	/**
	 * Evaluation helper. Counts one reachable square for piece and, if the square is occupied,
	 * records the occupant in attacks. this.occupant is only scratch here.
	 */
	private void addCandidate(int piece, int row, int col, int[][] board, int[][] attacks, int[] attackCounts) {
		this.occupant = board[row][col];
		// attackCounts is negamax's pieceNet, so the count includes squares held by pieces of the
		// same side.
		attackCounts[piece]++;
		if (this.occupant != 32) {
			attacks[piece][this.occupant] = 1;
		}
	}

	/**
	 * Appends one move for generateMoves; count[0] is both the list length and the next free
	 * index.
	 */
	private static boolean pushCandidate(int piece, int row, int col, byte[] pieces, int[][] board, int side, int[] count,
			byte[][] targets) {
		// Moves after the 60th are dropped. Slots are expanded from the general up to the
		// soldiers, so the moves of later slots are the ones lost.
		if (count[0] >= 60)
			return true;
		pieces[count[0]] = (byte) piece;
		targets[count[0]][0] = (byte) row;
		targets[count[0]][1] = (byte) col;
		count[0]++;
		// Returns false only when the target holds the opposing general.
		if (board[row][col] != slotStarts[side != 0 ? 0 : 1]) {
			return true;
		}
		return false;
	}

	/** True when the square is empty or not held by a side-0 piece. */
	private static boolean isOpenForSide0(int row, int col, int[][] board) {
		if (slotSides[board[row][col]] != 0) {
			return true;
		}
		return false;
	}

	/** True when the square is empty or not held by a side-1 piece. */
	private static boolean isOpenForSide1(int row, int col, int[][] board) {
		if (slotSides[board[row][col]] != 1) {
			return true;
		}
		return false;
	}

	/**
	 * 32 means empty; margin squares always hold 32, so they count as empty too.
	 */
	private static boolean isEmptyAt(int row, int col, int[][] board) {
		if (board[row][col] == 32) {
			return true;
		}
		return false;
	}

	/**
	 * Lists moves for the side in sideToMove by walking its live slots. Destinations held by the
	 * mover's own side are left out, but moves that leave the mover's own general attacked are
	 * kept; in negamax, taking a general ends a line with 9999. Always returns true.
	 */
	private boolean generateMoves(int[][] board, int[][] pieces, byte[] pieceList, byte[][] moveList, int[] moveCountRef) {
		moveCountRef[0] = 0;
		// Removed slots, with x 0, are skipped.
		for (int piece = slotStarts[sideToMove]; piece <= slotEnds[sideToMove]; piece++) {
			int r;
			if ((r = pieces[piece][0]) == 0)
				continue;
			int c = pieces[piece][1];
			switch (piece) {
			case 0: {
				// Facing generals: the general may move onto the other general's square along a
				// clear file, which negamax scores as a general capture.
				if (pieces[0][0] == pieces[16][0]) {
					boolean blocked = false;
					for (int ec = pieces[16][1] + 1; ec < pieces[0][1]; ec++) {
						if (board[r][ec] != 32) {
							blocked = true;
							break;
						}
					}
					if (!blocked) {
						pushCandidate(0, r, pieces[16][1], pieceList, board, sideToMove, moveCountRef, moveList);
					}
				}
				int rr;
				// isOpenForSide0 admits empty squares and side-1 pieces, so captures are included.
				if ((rr = c + 1) <= 10 && isOpenForSide0(r, rr, board)) {
					pushCandidate(0, r, rr, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				if ((rr = c - 1) >= 8 && isOpenForSide0(r, rr, board)) {
					pushCandidate(0, r, rr, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				if ((rr = r + 1) <= 6 && isOpenForSide0(rr, c, board)) {
					pushCandidate(0, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				if ((rr = r - 1) >= 4 && isOpenForSide0(rr, c, board)) {
					pushCandidate(0, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				break;
			}
			case 16: {
				if (pieces[0][0] == pieces[16][0]) {
					boolean blocked = false;
					for (int ec = pieces[16][1] + 1; ec < pieces[0][1]; ec++) {
						if (board[r][ec] != 32) {
							blocked = true;
							break;
						}
					}
					if (!blocked) {
						pushCandidate(16, r, pieces[0][1], pieceList, board, sideToMove, moveCountRef, moveList);
					}
				}
				int rr;
				if ((rr = c + 1) <= 3 && isOpenForSide1(r, rr, board)) {
					pushCandidate(16, r, rr, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				if ((rr = c - 1) >= 1 && isOpenForSide1(r, rr, board)) {
					pushCandidate(16, r, rr, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				if ((rr = r + 1) <= 6 && isOpenForSide1(rr, c, board)) {
					pushCandidate(16, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				if ((rr = r - 1) >= 4 && isOpenForSide1(rr, c, board)) {
					pushCandidate(16, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				break;
			}
			case 1:
			case 2: {
				int rr = r + 1;
				int cc = c + 1;
				// Advisor diagonals inside x 4..6 and y 8..10.
				if (rr <= 6 && cc <= 10 && isOpenForSide0(rr, cc, board)) {
					pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				rr = r + 1;
				cc = c - 1;
				if (rr <= 6 && cc >= 8 && isOpenForSide0(rr, cc, board)) {
					pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				rr = r - 1;
				cc = c + 1;
				if (rr >= 4 && cc <= 10 && isOpenForSide0(rr, cc, board)) {
					pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				rr = r - 1;
				cc = c - 1;
				if (rr >= 4 && cc >= 8 && isOpenForSide0(rr, cc, board)) {
					pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				break;
			}
			case 17:
			case 18: {
				int rr = r + 1;
				int cc = c + 1;
				if (rr <= 6 && cc <= 3 && isOpenForSide1(rr, cc, board)) {
					pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				rr = r + 1;
				cc = c - 1;
				if (rr <= 6 && cc >= 1 && isOpenForSide1(rr, cc, board)) {
					pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				rr = r - 1;
				cc = c + 1;
				if (rr >= 4 && cc <= 3 && isOpenForSide1(rr, cc, board)) {
					pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				rr = r - 1;
				cc = c - 1;
				if (rr >= 4 && cc >= 1 && isOpenForSide1(rr, cc, board)) {
					pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				break;
			}
			case 3:
			case 4: {
				int rr = r + 2;
				int cc = c + 2;
				// Bishop: target in range, not on an own piece, and the eye square between empty.
				if (rr <= 9 && cc <= 10 && isOpenForSide0(rr, cc, board) && isEmptyAt(r + 1, c + 1, board)) {
					pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				rr = r + 2;
				cc = c - 2;
				if (rr <= 9 && cc >= 6 && isOpenForSide0(rr, cc, board) && isEmptyAt(r + 1, c - 1, board)) {
					pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				rr = r - 2;
				cc = c + 2;
				if (rr >= 1 && cc <= 10 && isOpenForSide0(rr, cc, board) && isEmptyAt(r - 1, c + 1, board)) {
					pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				rr = r - 2;
				cc = c - 2;
				if (rr >= 1 && cc >= 6 && isOpenForSide0(rr, cc, board) && isEmptyAt(r - 1, c - 1, board)) {
					pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				break;
			}
			case 19:
			case 20: {
				int rr = r + 2;
				int cc = c + 2;
				if (rr <= 9 && cc <= 5 && isOpenForSide1(rr, cc, board) && isEmptyAt(r + 1, c + 1, board)) {
					pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				rr = r + 2;
				cc = c - 2;
				if (rr <= 9 && cc >= 1 && isOpenForSide1(rr, cc, board) && isEmptyAt(r + 1, c - 1, board)) {
					pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				rr = r - 2;
				cc = c + 2;
				if (rr >= 1 && cc <= 5 && isOpenForSide1(rr, cc, board) && isEmptyAt(r - 1, c + 1, board)) {
					pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				rr = r - 2;
				cc = c - 2;
				if (rr >= 1 && cc >= 1 && isOpenForSide1(rr, cc, board) && isEmptyAt(r - 1, c - 1, board)) {
					pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				break;
			}
			case 5:
			case 6: {
				// Horse: each pair of jumps needs the adjacent leg square to be empty.
				if (isEmptyAt(r + 1, c, board)) {
					int rr = r + 2;
					int cc = c + 1;
					if (rr <= 9 && cc <= 10 && isOpenForSide0(rr, cc, board)) {
						pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					rr = r + 2;
					cc = c - 1;
					if (rr <= 9 && cc >= 1 && isOpenForSide0(rr, cc, board)) {
						pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
				}
				if (isEmptyAt(r - 1, c, board)) {
					int rr = r - 2;
					int cc = c + 1;
					if (rr >= 1 && cc <= 10 && isOpenForSide0(rr, cc, board)) {
						pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					rr = r - 2;
					cc = c - 1;
					if (rr >= 1 && cc >= 1 && isOpenForSide0(rr, cc, board)) {
						pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
				}
				if (isEmptyAt(r, c + 1, board)) {
					int rr = r + 1;
					int cc = c + 2;
					if (rr <= 9 && cc <= 10 && isOpenForSide0(rr, cc, board)) {
						pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					rr = r - 1;
					cc = c + 2;
					if (rr >= 1 && cc <= 10 && isOpenForSide0(rr, cc, board)) {
						pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
				}
				if (isEmptyAt(r, c - 1, board)) {
					int rr = r + 1;
					int cc = c - 2;
					if (rr <= 9 && cc >= 1 && isOpenForSide0(rr, cc, board)) {
						pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					rr = r - 1;
					cc = c - 2;
					if (rr >= 1 && cc >= 1 && isOpenForSide0(rr, cc, board)) {
						pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
				}
				break;
			}
			case 21:
			case 22: {
				if (isEmptyAt(r + 1, c, board)) {
					int rr = r + 2;
					int cc = c + 1;
					if (rr <= 9 && cc <= 10 && isOpenForSide1(rr, cc, board)) {
						pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					rr = r + 2;
					cc = c - 1;
					if (rr <= 9 && cc >= 1 && isOpenForSide1(rr, cc, board)) {
						pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
				}
				if (isEmptyAt(r - 1, c, board)) {
					int rr = r - 2;
					int cc = c + 1;
					if (rr >= 1 && cc <= 10 && isOpenForSide1(rr, cc, board)) {
						pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					rr = r - 2;
					cc = c - 1;
					if (rr >= 1 && cc >= 1 && isOpenForSide1(rr, cc, board)) {
						pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
				}
				if (isEmptyAt(r, c + 1, board)) {
					int rr = r + 1;
					int cc = c + 2;
					if (rr <= 9 && cc <= 10 && isOpenForSide1(rr, cc, board)) {
						pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					rr = r - 1;
					cc = c + 2;
					if (rr >= 1 && cc <= 10 && isOpenForSide1(rr, cc, board)) {
						pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
				}
				if (isEmptyAt(r, c - 1, board)) {
					int rr = r + 1;
					int cc = c - 2;
					if (rr <= 9 && cc >= 1 && isOpenForSide1(rr, cc, board)) {
						pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					rr = r - 1;
					cc = c - 2;
					if (rr >= 1 && cc >= 1 && isOpenForSide1(rr, cc, board)) {
						pushCandidate(piece, rr, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
				}
				break;
			}
			case 7:
			case 8: {
				boolean blocked = false;
				// Chariot: empty squares are pushed and the scan goes on; the first occupied
				// square is pushed only if it is an enemy, and then the direction ends.
				for (int rr = r + 1; rr <= 9 && !blocked; rr++) {
					if (isEmptyAt(rr, c, board)) {
						pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
						continue;
					}
					if (isOpenForSide0(rr, c, board)) {
						pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					blocked = true;
				}
				blocked = false;
				for (int rr = r - 1; rr >= 1 && !blocked; rr--) {
					if (isEmptyAt(rr, c, board)) {
						pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
						continue;
					}
					if (isOpenForSide0(rr, c, board)) {
						pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					blocked = true;
				}
				blocked = false;
				for (int cc = c + 1; cc <= 10 && !blocked; cc++) {
					if (isEmptyAt(r, cc, board)) {
						pushCandidate(piece, r, cc, pieceList, board, sideToMove, moveCountRef, moveList);
						continue;
					}
					if (isOpenForSide0(r, cc, board)) {
						pushCandidate(piece, r, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					blocked = true;
				}
				blocked = false;
				for (int cc = c - 1; cc >= 1 && !blocked; cc--) {
					if (isEmptyAt(r, cc, board)) {
						pushCandidate(piece, r, cc, pieceList, board, sideToMove, moveCountRef, moveList);
						continue;
					}
					if (isOpenForSide0(r, cc, board)) {
						pushCandidate(piece, r, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					blocked = true;
				}
				break;
			}
			case 23:
			case 24: {
				boolean blocked = false;
				for (int rr = r + 1; rr <= 9 && !blocked; rr++) {
					if (isEmptyAt(rr, c, board)) {
						pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
						continue;
					}
					if (isOpenForSide1(rr, c, board)) {
						pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					blocked = true;
				}
				blocked = false;
				for (int rr = r - 1; rr >= 1 && !blocked; rr--) {
					if (isEmptyAt(rr, c, board)) {
						pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
						continue;
					}
					if (isOpenForSide1(rr, c, board)) {
						pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					blocked = true;
				}
				blocked = false;
				for (int cc = c + 1; cc <= 10 && !blocked; cc++) {
					if (isEmptyAt(r, cc, board)) {
						pushCandidate(piece, r, cc, pieceList, board, sideToMove, moveCountRef, moveList);
						continue;
					}
					if (isOpenForSide1(r, cc, board)) {
						pushCandidate(piece, r, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					blocked = true;
				}
				blocked = false;
				for (int cc = c - 1; cc >= 1 && !blocked; cc--) {
					if (isEmptyAt(r, cc, board)) {
						pushCandidate(piece, r, cc, pieceList, board, sideToMove, moveCountRef, moveList);
						continue;
					}
					if (isOpenForSide1(r, cc, board)) {
						pushCandidate(piece, r, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					blocked = true;
				}
				break;
			}
			case 9:
			case 10: {
				boolean jumping = false;
				// Cannon: empty squares before a screen are moves. Once a screen is passed, the
				// first occupied square is a capture if it is an enemy, and the empty squares in
				// between are skipped.
				for (int rr = r + 1; rr <= 9; rr++) {
					if (jumping) {
						if (isEmptyAt(rr, c, board))
							continue;
						if (isOpenForSide0(rr, c, board)) {
							pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
						}
						break;
					}
					if (isEmptyAt(rr, c, board)) {
						pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
					} else {
						jumping = true;
					}
				}
				jumping = false;
				for (int rr = r - 1; rr >= 1; rr--) {
					if (jumping) {
						if (isEmptyAt(rr, c, board))
							continue;
						if (isOpenForSide0(rr, c, board)) {
							pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
						}
						break;
					}
					if (isEmptyAt(rr, c, board)) {
						pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
					} else {
						jumping = true;
					}
				}
				jumping = false;
				for (int cc = c + 1; cc <= 10; cc++) {
					if (jumping) {
						if (isEmptyAt(r, cc, board))
							continue;
						if (isOpenForSide0(r, cc, board)) {
							pushCandidate(piece, r, cc, pieceList, board, sideToMove, moveCountRef, moveList);
						}
						break;
					}
					if (isEmptyAt(r, cc, board)) {
						pushCandidate(piece, r, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					} else {
						jumping = true;
					}
				}
				jumping = false;
				for (int cc = c - 1; cc >= 1; cc--) {
					if (jumping) {
						if (isEmptyAt(r, cc, board))
							continue;
						if (isOpenForSide0(r, cc, board)) {
							pushCandidate(piece, r, cc, pieceList, board, sideToMove, moveCountRef, moveList);
						}
						break;
					}
					if (isEmptyAt(r, cc, board)) {
						pushCandidate(piece, r, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					} else {
						jumping = true;
					}
				}
				break;
			}
			case 25:
			case 26: {
				boolean jumping = false;
				for (int rr = r + 1; rr <= 9; rr++) {
					if (jumping) {
						if (isEmptyAt(rr, c, board))
							continue;
						if (isOpenForSide1(rr, c, board)) {
							pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
						}
						break;
					}
					if (isEmptyAt(rr, c, board)) {
						pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
					} else {
						jumping = true;
					}
				}
				jumping = false;
				for (int rr = r - 1; rr >= 1; rr--) {
					if (jumping) {
						if (isEmptyAt(rr, c, board))
							continue;
						if (isOpenForSide1(rr, c, board)) {
							pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
						}
						break;
					}
					if (isEmptyAt(rr, c, board)) {
						pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
					} else {
						jumping = true;
					}
				}
				jumping = false;
				for (int cc = c + 1; cc <= 10; cc++) {
					if (jumping) {
						if (isEmptyAt(r, cc, board))
							continue;
						if (isOpenForSide1(r, cc, board)) {
							pushCandidate(piece, r, cc, pieceList, board, sideToMove, moveCountRef, moveList);
						}
						break;
					}
					if (isEmptyAt(r, cc, board)) {
						pushCandidate(piece, r, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					} else {
						jumping = true;
					}
				}
				jumping = false;
				for (int cc = c - 1; cc >= 1; cc--) {
					if (jumping) {
						if (isEmptyAt(r, cc, board))
							continue;
						if (isOpenForSide1(r, cc, board)) {
							pushCandidate(piece, r, cc, pieceList, board, sideToMove, moveCountRef, moveList);
						}
						break;
					}
					if (isEmptyAt(r, cc, board)) {
						pushCandidate(piece, r, cc, pieceList, board, sideToMove, moveCountRef, moveList);
					} else {
						jumping = true;
					}
				}
				break;
			}
			case 11:
			case 12:
			case 13:
			case 14:
			case 15: {
				int rr;
				// Soldier: forward step toward smaller y, and sideways steps only at y 5 or less.
				if ((rr = c - 1) >= 1 && isOpenForSide0(r, rr, board)) {
					pushCandidate(piece, r, rr, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				if (c <= 5) {
					if ((rr = r + 1) <= 9 && isOpenForSide0(rr, c, board)) {
						pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					if ((rr = r - 1) >= 1 && isOpenForSide0(rr, c, board)) {
						pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
					}
				}
				break;
			}
			case 27:
			case 28:
			case 29:
			case 30:
			case 31: {
				int rr;
				// Side-1 soldier: forward toward larger y, and sideways from y 6.
				if ((rr = c + 1) <= 10 && isOpenForSide1(r, rr, board)) {
					pushCandidate(piece, r, rr, pieceList, board, sideToMove, moveCountRef, moveList);
				}
				if (c >= 6) {
					if ((rr = r + 1) <= 9 && isOpenForSide1(rr, c, board)) {
						pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
					}
					if ((rr = r - 1) >= 1 && isOpenForSide1(rr, c, board)) {
						pushCandidate(piece, rr, c, pieceList, board, sideToMove, moveCountRef, moveList);
					}
				}
				break;
			}
			}
		}
		return true;
	}

	/**
	 * Copies src.length entries, so dst must be at least as long.
	 */
	private static void copyBytes(byte[] dst, byte[] src) {
		int i = 0;
		while (i < src.length) {
			dst[i] = src[i];
			i++;
		}
	}

	private static void copyBytesToInts(int[] dst, byte[] src) {
		for (int i = 0; i < src.length; i++) {
			dst[i] = src[i];
		}
	}

	private static void copyInts(int[] dst, int[] src) {
		int i = 0;
		while (i < src.length) {
			dst[i] = src[i];
			i++;
		}
	}

	/**
	 * Narrowing cast; board coordinates fit in a byte.
	 */
	private static void copyIntsToBytes(byte[] dst, int[] src) {
		for (int i = 0; i < src.length; i++) {
			dst[i] = (byte) src[i];
		}
	}

	/** Quicksort of the candidate moves by score, highest first. */
	private void sortCandidates(int[] scores, byte[] pieces, byte[][] targets, int lo, int hi) {
		// Temporary (x, y) buffers for the pivot move and for swaps, sized from the first target
		// entry.
		int[] pivotTarget = new int[targets[0].length];
		int[] swapTarget = new int[targets[0].length];
		int count = hi - lo;
		// A range of zero or one entries needs nothing; this includes the empty list, where hi is
		// lo - 1.
		if (count <= 0) {
			return;
		}
		// Two entries: swap only when the second is larger.
		if (count == 1 && scores[hi] > scores[lo]) {
			int tempScore = scores[hi];
			scores[hi] = scores[lo];
			scores[lo] = tempScore;
			byte tempPiece = pieces[hi];
			pieces[hi] = pieces[lo];
			pieces[lo] = tempPiece;
			copyBytesToInts(swapTarget, targets[hi]);
			copyBytes(targets[hi], targets[lo]);
			copyIntsToBytes(targets[lo], swapTarget);
			return;
		}
		// The middle entry is the pivot. It is parked at lo, where it also stops the right scan
		// below. Example: [3, 9, 5] parks 9 at index 0, puts it back there when the scans cross,
		// then sorts [3, 5] to give [9, 5, 3].
		int mid = (lo + hi) / 2;
		int pivotScore = scores[mid];
		byte pivotPiece = pieces[mid];
		copyBytesToInts(pivotTarget, targets[mid]);
		int temp;
		temp = scores[mid];
		scores[mid] = scores[lo];
		scores[lo] = temp;
		byte temp2;
		temp2 = pieces[mid];
		pieces[mid] = pieces[lo];
		pieces[lo] = temp2;
		copyBytesToInts(swapTarget, targets[mid]);
		copyBytes(targets[mid], targets[lo]);
		copyIntsToBytes(targets[lo], swapTarget);
		int left = lo + 1;
		int right = hi;
		while (true) {
			// The left scan passes entries at least as large as the pivot.
			if (left <= right && scores[left] >= pivotScore) {
				left++;
				continue;
			}
			// The right scan passes smaller entries; it cannot pass lo, whose score equals the
			// pivot.
			while (pivotScore > scores[right]) {
				right--;
			}
			// Swaps the too-small left entry with the large-enough right entry, moving score, slot
			// and target together.
			if (left < right) {
				int tempScore;
				tempScore = scores[left];
				scores[left] = scores[right];
				scores[right] = tempScore;
				byte tempPiece;
				tempPiece = pieces[left];
				pieces[left] = pieces[right];
				pieces[right] = tempPiece;
				copyBytesToInts(swapTarget, targets[left]);
				copyBytes(targets[left], targets[right]);
				copyIntsToBytes(targets[right], swapTarget);
			}
			// Once the scans cross, the entry at right goes to lo and the pivot to right, its
			// final place; each side is then sorted recursively.
			if (left >= right) {
				scores[lo] = scores[right];
				scores[right] = pivotScore;
				pieces[lo] = pieces[right];
				pieces[right] = pivotPiece;
				copyBytes(targets[lo], targets[right]);
				copyIntsToBytes(targets[right], pivotTarget);
				if (lo < right - 1) {
					this.sortCandidates(scores, pieces, targets, lo, right - 1);
				}
				if (right + 1 < hi) {
					this.sortCandidates(scores, pieces, targets, right + 1, hi);
				}
				return;
			}
		}
	}

	// =======================================================================
	//  Init
	// =======================================================================
	public XiangqiGame() {
		// Eleven chapter layouts for mode 1. Each length is a multiple of 3, which setupLevel's
		// triple loop needs in order to stay in bounds.
		int[][] layouts = new int[11][];
		{
			int[] layout = new int[9];
			layout[0] = 3;
			layout[1] = 2;
			layout[2] = 11;
			layout[3] = 6;
			layout[4] = 10;
			layout[6] = 5;
			layout[7] = 3;
			layout[8] = 16;
			layouts[0] = layout;
		}
		{
			int[] layout = new int[21];
			layout[0] = 5;
			layout[1] = 1;
			layout[2] = 16;
			layout[3] = 4;
			layout[4] = 1;
			layout[5] = 17;
			layout[6] = 5;
			layout[7] = 2;
			layout[8] = 18;
			layout[9] = 4;
			layout[10] = 6;
			layout[11] = 27;
			layout[12] = 5;
			layout[13] = 10;
			layout[15] = 6;
			layout[16] = 3;
			layout[17] = 11;
			layout[18] = 6;
			layout[19] = 5;
			layout[20] = 9;
			layouts[1] = layout;
		}
		{
			int[] layout = new int[12];
			layout[0] = 4;
			layout[1] = 2;
			layout[2] = 16;
			layout[3] = 5;
			layout[4] = 10;
			layout[6] = 7;
			layout[7] = 4;
			layout[8] = 27;
			layout[9] = 3;
			layout[10] = 8;
			layout[11] = 5;
			layouts[2] = layout;
		}
		{
			int[] layout = new int[18];
			layout[0] = 4;
			layout[1] = 1;
			layout[2] = 16;
			layout[3] = 5;
			layout[4] = 2;
			layout[5] = 17;
			layout[6] = 6;
			layout[7] = 3;
			layout[8] = 18;
			layout[9] = 5;
			layout[10] = 8;
			layout[12] = 5;
			layout[13] = 9;
			layout[14] = 1;
			layout[15] = 5;
			layout[16] = 10;
			layout[17] = 9;
			layouts[3] = layout;
		}
		{
			int[] layout = new int[15];
			layout[0] = 4;
			layout[1] = 3;
			layout[2] = 16;
			layout[3] = 5;
			layout[4] = 10;
			layout[6] = 7;
			layout[7] = 5;
			layout[8] = 19;
			layout[9] = 5;
			layout[10] = 1;
			layout[11] = 9;
			layout[12] = 5;
			layout[13] = 2;
			layout[14] = 11;
			layouts[4] = layout;
		}
		{
			int[] layout = new int[39];
			layout[0] = 3;
			layout[1] = 1;
			layout[2] = 19;
			layout[3] = 6;
			layout[4] = 1;
			layout[5] = 16;
			layout[6] = 5;
			layout[7] = 2;
			layout[8] = 17;
			layout[9] = 7;
			layout[10] = 2;
			layout[11] = 11;
			layout[12] = 1;
			layout[13] = 3;
			layout[14] = 21;
			layout[15] = 5;
			layout[16] = 3;
			layout[17] = 20;
			layout[18] = 6;
			layout[19] = 3;
			layout[20] = 18;
			layout[21] = 7;
			layout[22] = 4;
			layout[23] = 9;
			layout[24] = 4;
			layout[25] = 6;
			layout[26] = 7;
			layout[27] = 5;
			layout[28] = 6;
			layout[29] = 10;
			layout[30] = 5;
			layout[31] = 9;
			layout[32] = 23;
			layout[33] = 7;
			layout[34] = 9;
			layout[35] = 27;
			layout[36] = 6;
			layout[37] = 10;
			layouts[5] = layout;
		}
		{
			int[] layout = new int[39];
			layout[0] = 5;
			layout[1] = 1;
			layout[2] = 16;
			layout[3] = 8;
			layout[4] = 1;
			layout[5] = 9;
			layout[6] = 6;
			layout[7] = 2;
			layout[8] = 11;
			layout[9] = 4;
			layout[10] = 3;
			layout[11] = 17;
			layout[12] = 6;
			layout[13] = 3;
			layout[14] = 18;
			layout[15] = 9;
			layout[16] = 5;
			layout[17] = 7;
			layout[18] = 3;
			layout[19] = 6;
			layout[20] = 3;
			layout[21] = 1;
			layout[22] = 8;
			layout[23] = 4;
			layout[24] = 9;
			layout[25] = 8;
			layout[26] = 10;
			layout[27] = 3;
			layout[28] = 9;
			layout[29] = 23;
			layout[30] = 5;
			layout[31] = 9;
			layout[32] = 27;
			layout[33] = 2;
			layout[34] = 10;
			layout[35] = 25;
			layout[36] = 6;
			layout[37] = 10;
			layouts[6] = layout;
		}
		{
			int[] layout = new int[30];
			layout[0] = 4;
			layout[1] = 1;
			layout[2] = 17;
			layout[3] = 6;
			layout[4] = 1;
			layout[5] = 16;
			layout[6] = 5;
			layout[7] = 2;
			layout[8] = 18;
			layout[9] = 3;
			layout[10] = 3;
			layout[11] = 7;
			layout[12] = 7;
			layout[13] = 2;
			layout[14] = 11;
			layout[15] = 8;
			layout[16] = 3;
			layout[17] = 5;
			layout[18] = 5;
			layout[19] = 4;
			layout[20] = 12;
			layout[21] = 2;
			layout[22] = 9;
			layout[23] = 23;
			layout[24] = 5;
			layout[25] = 9;
			layout[26] = 27;
			layout[27] = 4;
			layout[28] = 10;
			layouts[7] = layout;
		}
		{
			int[] layout = new int[42];
			layout[0] = 7;
			layout[1] = 1;
			layout[2] = 19;
			layout[3] = 4;
			layout[4] = 2;
			layout[5] = 16;
			layout[6] = 5;
			layout[7] = 2;
			layout[8] = 21;
			layout[9] = 2;
			layout[10] = 3;
			layout[11] = 7;
			layout[12] = 5;
			layout[13] = 3;
			layout[14] = 25;
			layout[15] = 3;
			layout[16] = 4;
			layout[17] = 11;
			layout[18] = 5;
			layout[19] = 5;
			layout[20] = 12;
			layout[21] = 7;
			layout[22] = 5;
			layout[23] = 23;
			layout[24] = 3;
			layout[25] = 6;
			layout[26] = 5;
			layout[27] = 3;
			layout[28] = 7;
			layout[29] = 9;
			layout[30] = 6;
			layout[31] = 8;
			layout[32] = 1;
			layout[33] = 9;
			layout[34] = 8;
			layout[35] = 24;
			layout[36] = 3;
			layout[37] = 10;
			layout[38] = 3;
			layout[39] = 6;
			layout[40] = 10;
			layouts[8] = layout;
		}
		{
			int[] layout = new int[57];
			layout[0] = 6;
			layout[1] = 1;
			layout[2] = 16;
			layout[3] = 7;
			layout[4] = 1;
			layout[5] = 19;
			layout[6] = 9;
			layout[7] = 1;
			layout[8] = 23;
			layout[9] = 5;
			layout[10] = 2;
			layout[11] = 17;
			layout[12] = 7;
			layout[13] = 2;
			layout[14] = 7;
			layout[15] = 3;
			layout[16] = 3;
			layout[17] = 25;
			layout[18] = 6;
			layout[19] = 3;
			layout[20] = 18;
			layout[21] = 8;
			layout[22] = 4;
			layout[23] = 5;
			layout[24] = 3;
			layout[25] = 5;
			layout[26] = 20;
			layout[27] = 5;
			layout[28] = 5;
			layout[29] = 11;
			layout[30] = 3;
			layout[31] = 6;
			layout[32] = 6;
			layout[33] = 7;
			layout[34] = 6;
			layout[35] = 3;
			layout[36] = 3;
			layout[37] = 8;
			layout[38] = 8;
			layout[39] = 5;
			layout[40] = 8;
			layout[41] = 9;
			layout[42] = 9;
			layout[43] = 8;
			layout[44] = 4;
			layout[45] = 6;
			layout[46] = 9;
			layout[47] = 27;
			layout[48] = 7;
			layout[49] = 9;
			layout[50] = 24;
			layout[51] = 5;
			layout[52] = 10;
			layout[54] = 9;
			layout[55] = 10;
			layout[56] = 26;
			layouts[9] = layout;
		}
		{
			int[] layout = new int[42];
			layout[0] = 5;
			layout[1] = 1;
			layout[2] = 16;
			layout[3] = 4;
			layout[4] = 10;
			layout[6] = 3;
			layout[7] = 1;
			layout[8] = 11;
			layout[9] = 4;
			layout[10] = 5;
			layout[11] = 12;
			layout[12] = 3;
			layout[13] = 2;
			layout[14] = 7;
			layout[15] = 3;
			layout[16] = 3;
			layout[17] = 8;
			layout[18] = 6;
			layout[19] = 1;
			layout[20] = 17;
			layout[21] = 5;
			layout[22] = 2;
			layout[23] = 21;
			layout[24] = 5;
			layout[25] = 3;
			layout[26] = 19;
			layout[27] = 3;
			layout[28] = 8;
			layout[29] = 27;
			layout[30] = 3;
			layout[31] = 9;
			layout[32] = 28;
			layout[33] = 2;
			layout[34] = 10;
			layout[35] = 29;
			layout[36] = 5;
			layout[37] = 9;
			layout[38] = 23;
			layout[39] = 6;
			layout[40] = 9;
			layout[41] = 24;
			layouts[10] = layout;
		}
		this.initialLayouts = layouts;
		// Three capture-effect groups of four sprite handles, all empty.
		this.animHandles = new int[][] { { -1, -1, -1, -1 }, { -1, -1, -1, -1 }, { -1, -1, -1, -1 } };
		this.pieceTypes = slotTypes;
		this.savedPositions = new int[32][2];
		this.searchDone = false;
		this.prevPositions = new int[32][2];
		this.movingPiece = 32;
		this.frameCounter = 0;
		this.particles = new short[35][7];
		this.particleTick = 0;
		this.winTicks = 0;
		this.bannerSprite = -1;
		this.cursorSprite = -1;
		this.spareSprite = -1;
		this.moveSprite = -1;
		this.trailSprite = -1;
		this.bubbleSprite = -1;
		stepSpeed = 0;
		blinkTimer = 0;
		trailSpeed = 0;
		pauseTimer = 12;
		// delayTimer starts at 5, but onKeyPressed sets it to 7 before each wait.
		delayTimer = 5;
		aiPending = false;
		endCounter = 0;
		// 32 marks "no piece" for prevTarget and movedPiece.
		prevTarget = 32;
		movedPiece = 32;
		oldX = 0;
		oldY = 0;
		newX = 0;
		newY = 0;
		animFrames = 0;
		// -1 never equals a slot, so the first capture always shows its effects.
		lastMoved = -1;
		shapePhase = 0;
		// -1 makes drawSparks allocate and seed its arrays on the first call.
		sparkCount = -1;
	}

	// =======================================================================
	//  Level setup
	// =======================================================================
	private static void setDefaultPositions() {
		// Standard opening: side 0 on y 10, with its cannons on y 8 and its soldiers on y 7 at odd
		// x; side 1 is mirrored on y 1, 3 and 4. Chariots stand at x 1 and 9, the generals at x 5.
		piecePositions[0][0] = 5;
		piecePositions[0][1] = 10;
		piecePositions[1][0] = 4;
		piecePositions[1][1] = 10;
		piecePositions[2][0] = 6;
		piecePositions[2][1] = 10;
		piecePositions[3][0] = 3;
		piecePositions[3][1] = 10;
		piecePositions[4][0] = 7;
		piecePositions[4][1] = 10;
		piecePositions[5][0] = 2;
		piecePositions[5][1] = 10;
		piecePositions[6][0] = 8;
		piecePositions[6][1] = 10;
		piecePositions[7][0] = 1;
		piecePositions[7][1] = 10;
		piecePositions[8][0] = 9;
		piecePositions[8][1] = 10;
		piecePositions[9][0] = 2;
		piecePositions[9][1] = 8;
		piecePositions[10][0] = 8;
		piecePositions[10][1] = 8;
		piecePositions[11][0] = 1;
		piecePositions[11][1] = 7;
		piecePositions[12][0] = 3;
		piecePositions[12][1] = 7;
		piecePositions[13][0] = 5;
		piecePositions[13][1] = 7;
		piecePositions[14][0] = 7;
		piecePositions[14][1] = 7;
		piecePositions[15][0] = 9;
		piecePositions[15][1] = 7;
		piecePositions[16][0] = 5;
		piecePositions[16][1] = 1;
		piecePositions[17][0] = 4;
		piecePositions[17][1] = 1;
		piecePositions[18][0] = 6;
		piecePositions[18][1] = 1;
		piecePositions[19][0] = 3;
		piecePositions[19][1] = 1;
		piecePositions[20][0] = 7;
		piecePositions[20][1] = 1;
		piecePositions[21][0] = 2;
		piecePositions[21][1] = 1;
		piecePositions[22][0] = 8;
		piecePositions[22][1] = 1;
		piecePositions[23][0] = 1;
		piecePositions[23][1] = 1;
		piecePositions[24][0] = 9;
		piecePositions[24][1] = 1;
		piecePositions[25][0] = 2;
		piecePositions[25][1] = 3;
		piecePositions[26][0] = 8;
		piecePositions[26][1] = 3;
		piecePositions[27][0] = 1;
		piecePositions[27][1] = 4;
		piecePositions[28][0] = 3;
		piecePositions[28][1] = 4;
		piecePositions[29][0] = 5;
		piecePositions[29][1] = 4;
		piecePositions[30][0] = 7;
		piecePositions[30][1] = 4;
		piecePositions[31][0] = 9;
		piecePositions[31][1] = 4;
	}

	/**
	 * Sets search strength for the game type, then lays out the pieces. gameType 0 uses depth 3
	 * with 25 candidates when isHarderOn is set, else depth 1 with 30. gameType 1 uses depth 5 with
	 * the top 10, and gameType 2 uses depth 1.
	 */
	public final void setupLevel() {
		// After a new setup, no side-1 move is highlighted or can be undone.
		this.movingPiece = 32;
		// Search strength per mode, read by chooseMove.
		switch (ChessCanvas.gameMode) {
		case 0: {
			if (ChessCanvas.isHarderOn) {
				searchDepth = 3;
				maxCandidates = 25;
			} else {
				searchDepth = 1;
				maxCandidates = 30;
			}
			break;
		}
		case 1: {
			searchDepth = 5;
			maxCandidates = 10;
			break;
		}
		case 2: {
			searchDepth = 1;
			maxCandidates = 30;
			break;
		}
		}
		// Start position per mode. Every path ends in resetBoard, so board matches piecePositions
		// and side 0 moves first.
		switch (ChessCanvas.gameMode) {
		case 0: {
			XiangqiGame.setDefaultPositions();
			break;
		}
		case 1: {
			// Chapter mode starts from an empty table, so slots that the layout does not name stay
			// off the board.
			int slot = 0;
			while (slot < 32) {
				piecePositions[slot][0] = 0;
				piecePositions[slot][1] = 0;
				++slot;
			}
			int k = 0;
			// Each triple (x, y, slot) places one slot. Example: chapter 0's first triple, 3, 2,
			// 11, puts slot 11 on (3, 2).
			while (k < this.initialLayouts[ChessCanvas.selectedChapter].length) {
				piecePositions[this.initialLayouts[ChessCanvas.selectedChapter][k + 2]][0] = this.initialLayouts[ChessCanvas.selectedChapter][k];
				piecePositions[this.initialLayouts[ChessCanvas.selectedChapter][k + 2]][1] = this.initialLayouts[ChessCanvas.selectedChapter][k + 1];
				k += 3;
			}
			break;
		}
		case 2: {
			// Stage mode: the full set, minus some side-0 pieces depending on the stage.
			XiangqiGame.setDefaultPositions();
			// each stage removes more pieces; cases fall through
			switch (ChessCanvas.stage) {
			// Stage 0 leaves the inner switch and still reaches the slot-5 removal below. Example:
			// stage 2 removes slots 9 and 7, then 5; stage 4 removes 10, 6, 9, 7 and 5.
			case 0: {
				break;
			}
			case 4: {
				piecePositions[10][0] = 0;
			}
			case 3: {
				piecePositions[6][0] = 0;
			}
			case 2: {
				piecePositions[9][0] = 0;
			}
			case 1: {
				piecePositions[7][0] = 0;
				break;
			}
			// Stages outside 0..4 keep the full set, returning before slot 5 is removed.
			default: {
				this.resetBoard();
				return;
			}
			}
			piecePositions[5][0] = 0;
			break;
		}
		}
		this.resetBoard();
	}

	/**
	 * Removes all twelve capture-effect sprites; the handle values themselves are left as they
	 * are.
	 */
	private void clearAnimHandles() {
		int i = 0;
		while (i < 3) {
			int j = 0;
			while (j < 4) {
				Renderer.removeSprite(this.animHandles[i][j]);
				j += 1;
			}
			i += 1;
		}
	}

	// =======================================================================
	//  Input
	// =======================================================================
	public final void onKeyPressed(int key) {
		// Star pressed while no side-1 move is on show: cancels a search timer, unblocks input and
		// rebuilds board from piecePositions with side 0 to move. The KEY_STAR case below then
		// does nothing, since movingPiece is 32.
		if (this.movingPiece == 32 && key == Canvas.KEY_STAR) {
			XiangqiGame.stopAiTimer();
			ChessCanvas.inputBlocked = false;
			this.resetBoard();
		}
		// Codes -1..-5 are handled together with the number keys 2, 8, 4, 6 and 5.
		switch (key) {
		case -3:
		case Canvas.KEY_NUM4: {
			// With hints on, stepCursor skips to squares worth stopping on; otherwise the cursor
			// moves one square and wraps over 1..9 in x.
			if (ChessCanvas.isHintOn) {
				cursorX = stepCursor(cursorX, cursorY, true, false);
				return;
			}
			if (--cursorX < 1) {
				cursorX = 9;
			}
			break;
		}
		case Canvas.KEY_NUM6:
		case -4: {
			if (ChessCanvas.isHintOn) {
				cursorX = stepCursor(cursorX, cursorY, true, true);
				return;
			}
			if (++cursorX > 9) {
				cursorX = 1;
			}
			break;
		}
		// Vertical moves wrap over 1..10.
		case -1:
		case Canvas.KEY_NUM2: {
			if (ChessCanvas.isHintOn) {
				cursorY = stepCursor(cursorX, cursorY, false, false);
				return;
			}
			if (--cursorY < 1) {
				cursorY = 10;
			}
			break;
		}
		case Canvas.KEY_NUM8:
		case -2: {
			if (ChessCanvas.isHintOn) {
				cursorY = stepCursor(cursorX, cursorY, false, true);
				return;
			}
			if (++cursorY > 10) {
				cursorY = 1;
			}
			break;
		}
		case Canvas.KEY_NUM5:
		case -5: {
			// Selection works only on side 0's turn.
			if (currentSide == 0) {
				// Values below 16 are side-0 slots; empty squares are 32, and side-1 slots are
				// 16..31.
				if (board[cursorX][cursorY] < 16 && selectedPiece == 32) {
					selectedPiece = board[cursorX][cursorY];
					break;
				}
				// A second press moves the selected piece when isLegalMove accepts the cursor
				// square.
				if (selectedPiece < 16
						&& this.isLegalMove(board, selectedPiece, piecePositions[selectedPiece], new int[] { cursorX, cursorY })) {
					// Snapshot for the undo key, taken before movePiece changes the positions.
					int i = 0;
					while (i < prevPositions.length) {
						XiangqiGame.copyInts(prevPositions[i], XiangqiGame.piecePositions[i]);
						++i;
					}
					// movePiece already passes the turn to side 1, and sets gamePhase to 0 if this
					// move captured slot 16.
					this.movePiece(selectedPiece, new int[] { cursorX, cursorY });
					currentSide = 1;
					selectedPiece = 32;
					// Landing effect at the destination, in pixels: x * 18 and y * 18 + 40.
					Renderer.addSprite(cursorX * 18, cursorY * 18 + 40, 0, 62, -1, 0, 0, 3);
					if (ChessCanvas.musicPlaying) {
						this.playTrack(5);
					}
					// tick starts the search after delayTimer frames; meanwhile inputBlocked stays
					// set.
					aiPending = true;
					delayTimer = 7;
					ChessCanvas.inputBlocked = true;
					return;
				}
				// Any other press clears the selection. This includes pressing another side-0
				// piece, which fails isLegalMove as an own-piece target, so a further press is
				// needed to select it.
				selectedPiece = 32;
				break;
			}
			break;
		}
		case Canvas.KEY_STAR: {
			// Undo after side 1 has moved: piecePositions go back to the snapshot taken at the
			// player's last move, which takes back both that move and the reply, and the cursor
			// returns to slot 0.
			if (this.movingPiece < 32) {
				this.movingPiece = 32;
				int j = 0;
				while (j < this.prevPositions.length) {
					XiangqiGame.copyInts(XiangqiGame.piecePositions[j], this.prevPositions[j]);
					++j;
				}
				XiangqiGame.placePieces(XiangqiGame.board, this.prevPositions);
				cursorX = XiangqiGame.piecePositions[0][0];
				cursorY = XiangqiGame.piecePositions[0][1];
			}
			break;
		}
		}
	}

	/**
	 * Returns the new value for the axis being moved. For the other axis it may set cursorX or
	 * cursorY directly. With no selection it stops only on squares holding a side-0 piece; with a
	 * selection, only on legal targets. If nothing fits, it steps again in the same direction, and
	 * stays put once it is back on the square it started from.
	 */
	private int stepCursor(int col, int row, boolean horizontal, boolean forward) {
		int result;
		int nc = col;
		int nr = row;
		if (horizontal) {
			if (forward) {
				if (++nc > 9) {
					nc = 1;
				}
			} else if (--nc < 1) {
				nc = 9;
			}
			result = nc;
		} else {
			if (forward) {
				if (++nr > 10) {
					nr = 1;
				}
			} else if (--nr < 1) {
				nr = 10;
			}
			result = nr;
		}
		// No selection: a square counts only if it holds a side-0 slot; empty squares (32) and
		// side-1 slots fail.
		if (selectedPiece == 32) {
			// Reaching the cursor's own square stops the recursion: a lap of 9 steps across or 10
			// down comes back to it, and the position then stays put.
			if (board[nc][nr] > 15 && (cursorX != nc || cursorY != nr)) {
				if (!horizontal) {
					// Searches the new row with wrap-around: (x - 1) % 9 + 1 maps
					// cursorX..cursorX+8 onto 1..9. Example: from 7 it tries 7, 8, 9 and then
					// 1..6.
					for (int x = cursorX; x < cursorX + 9; ++x) {
						if (board[(x - 1) % 9 + 1][nr] >= 16)
							continue;
						cursorX = (x - 1) % 9 + 1;
						return result;
					}
				}
				// Nothing fits here, so step once more in the same direction.
				result = this.stepCursor(nc, nr, horizontal, forward);
			}
		} else if (!this.isLegalMove(board, selectedPiece, piecePositions[selectedPiece], new int[] { nc, nr }) && (cursorX != nc || cursorY != nr)) {
			if (!horizontal) {
				for (int x = cursorX; x < cursorX + 9; ++x) {
					if (!this.isLegalMove(board, selectedPiece, piecePositions[selectedPiece], new int[] { (x - 1) % 9 + 1, nr }))
						continue;
					cursorX = (x - 1) % 9 + 1;
					return result;
				}
			} else {
				// (y - 1) % 10 + 1 maps cursorY..cursorY+9 onto 1..10; from 8 it tries 8, 9, 10
				// and then 1..7.
				for (int y = cursorY; y < cursorY + 10; ++y) {
					if (!this.isLegalMove(board, selectedPiece, piecePositions[selectedPiece], new int[] { nc, (y - 1) % 10 + 1 }))
						continue;
					cursorY = (y - 1) % 10 + 1;
					return result;
				}
			}
			result = this.stepCursor(nc, nr, horizontal, forward);
		}
		return result;
	}

	/**
	 * Stops and drops the current player; playTrack builds a new one when needed.
	 */
	public final void releaseMusic() {
		if (this.music != null) {
			this.music.stop();
			this.music = null;
		}
	}

	// =======================================================================
	//  Result particle animation
	// =======================================================================
	private void updateParticles(int cx, int cy) {
		// Call 0 seeds a burst at (88, 40). Calls 1..4 fling the particles outward, later calls
		// let them drift and fall, and every call after 0 draws them.
		if (this.particleTick == 0) {
			int i = 0;
			while (i < this.particles.length) {
				this.particles[i][0] = 88;
				this.particles[i][1] = 40;
				// Start frame, 0..3.
				this.particles[i][2] = (short) randomUpTo(3);
				this.particles[i][3] = (short) (1 + randomUpTo(5));
				// Burst x speed, -88..88, applied a quarter at a time per call.
				this.particles[i][4] = (short) (88 - randomUpTo(176));
				this.particles[i][5] = (short) (2 - randomUpTo(5));
				// Vertical burst speed, kept smaller for particles thrown wide. Example: x speed
				// 40 gives a span of 49, so 24 minus 0..49, that is -25..24.
				this.particles[i][6] = (short) (((88 - Math.abs(this.particles[i][4]) + 1) / 2) - randomUpTo(88 - Math.abs(this.particles[i][4]) + 1));
				++i;
			}
		} else if (this.particleTick < 5) {
			int i = 0;
			while (i < this.particles.length) {
				this.particles[i][0] += this.particles[i][4] / 4;
				// Signed square divided by 16. Example: -25 gives -625 / 16 = -39, so the particle
				// climbs 39 px on each of calls 1..4.
				this.particles[i][1] += this.particles[i][6] * this.particles[i][6] * (this.particles[i][6] <= 0 ? -1 : 1) / 16;
				++i;
			}
		} else {
			int i = 0;
			while (i < this.particles.length) {
				// Sideways drift plus a jitter of -2..1 px, and the fall speed downward.
				this.particles[i][0] += this.particles[i][5] + (1 - randomUpTo(3));
				this.particles[i][1] += this.particles[i][3];
				++i;
			}
		}
		if (this.particleTick > 0) {
			int i = 0;
			while (i < this.particles.length) {
				// The frame cycles 0, 1, 2; a seeded 3 becomes 4 and wraps to 0.
				if (++this.particles[i][2] > 2) {
					this.particles[i][2] = 0;
				}
				// Draws a 5 x 4 px cell at x = frame * 5 of image 27.
				Renderer.drawSpriteRegion(27, this.particles[i][0], this.particles[i][1], this.particles[i][2] * 5, 0, 5, 4, 20, (byte) 0, 21);
				++i;
			}
		}
		// After 41 calls the counter returns to 0, and the next call seeds a new burst.
		if (++this.particleTick > 40) {
			this.particleTick = 0;
		}
	}

	// =======================================================================
	//  Frame
	// =======================================================================
	public final void paint() {
		// Background first; pieces and markers are drawn on top.
		Renderer.drawSprite(18, 0, 0, 20, (byte) 0, 0);
		int pieceRes = 21;
		// Piece image over the first calls after frameCounter is reset: call 1 gets 19 because
		// both counters pass, calls 2 and 3 get 20, and from call 4 on 21 is used and the
		// save-slot icons are drawn.
		if (this.frameCounter < 4) {
			++this.frameCounter;
			pieceRes = 20;
		} else {
			switch (ChessCanvas.gameMode) {
			case 0: {
				int i = 0;
				while (i < ChessCanvas.saveSlots[1].length) {
					// Each slot value v picks a 13 x 13 icon at column (v - 1) % 7 and row (v - 1)
					// / 7 of image 56. Example: v 9 is column 1, row 1, source (13, 13).
					Renderer.drawSpriteRegion(56, 31 + i * 14, -28, (ChessCanvas.saveSlots[ChessCanvas.slotIndex][i] - 1) % 7 * 13,
							(ChessCanvas.saveSlots[ChessCanvas.slotIndex][i] - 1) / 7 * 13, 13, 13, 20, (byte) 0, 11);
					++i;
				}
				break;
			}
			case 1: {
				int i = 0;
				while (i < ChessCanvas.saveSlots[ChessCanvas.slotIndex].length) {
					Renderer.drawSpriteRegion(56, 31 + i * 14, -28, (ChessCanvas.saveSlots[ChessCanvas.slotIndex][i] - 1) % 7 * 13,
							(ChessCanvas.saveSlots[ChessCanvas.slotIndex][i] - 1) / 7 * 13, 13, 13, 20, (byte) 0, 11);
					++i;
				}
				break;
			}
			case 2: {
				int i = 0;
				while (i < ChessCanvas.saveSlots[1].length) {
					Renderer.drawSpriteRegion(56, 31 + i * 14, -28, (ChessCanvas.saveSlots[ChessCanvas.slotIndex][i] - 1) % 7 * 13,
							(ChessCanvas.saveSlots[ChessCanvas.slotIndex][i] - 1) / 7 * 13, 13, 13, 20, (byte) 0, 11);
					++i;
				}
				break;
			}
			}
		}
		if (this.frameCounter < 2) {
			++this.frameCounter;
			pieceRes = 19;
		}
		int column = 1;
		while (column < 10) {
			int row = 1;
			while (row < 11) {
				// Squares below 32 hold a piece.
				if (XiangqiGame.board[column][row] < 32) {
					// slot % 16 folds both sides together, and pairs of slots map to image
					// columns. Example: slot 23 has index 7 and column (7 + 1) / 2 = 4, so source
					// x 72, and it uses row 0 because it is side 1; soldiers, index 11..15, use
					// column 6.
					int typeIdx = XiangqiGame.board[column][row] % 16;
					// && binds tighter than ||, so this matches the selected piece always, or
					// bestPiece while its slide is running.
					if (XiangqiGame.board[column][row] == selectedPiece || XiangqiGame.board[column][row] == bestPiece && this.animFrames > 0) {
						if (XiangqiGame.board[column][row] == selectedPiece) {
							// The selected piece follows the cursor, drawn 2 px higher than pieces
							// resting on the board.
							Renderer.drawSpriteRegion(pieceRes, cursorX * 18 - 10, 23 + cursorY * 18, (typeIdx <= 10 ? (typeIdx + 1) / 2 : 6) * 18, XiangqiGame.board[column][row] >= 16 ? 0 : 18, 18, 18, 36,
									(byte) 0, 20);
						} else {
							// The slide is counted down by drawing. Example: a move from x 2 to x
							// 5 is drawn 3 * 18 = 54 px back at count 3, which is the origin
							// square, then 36, 18 and 0 px back.
							--this.animFrames;
							Renderer.drawSpriteRegion(pieceRes, newX * 18 - 10 + (oldX - newX) * 6 * this.animFrames, 23 + newY * 18 + (oldY - newY) * 6 * this.animFrames, (typeIdx <= 10 ? (typeIdx + 1) / 2 : 6) * 18, XiangqiGame.board[column][row] >= 16 ? 0 : 18, 18, 18, 36, (byte) 0, 20);
							// At the end of the slide, landing effect and sound.
							if (this.animFrames == 0) {
								Renderer.addSprite(newX * 18, newY * 18 + 40, 0, 62, -1, 0, 0, 3);
								if (ChessCanvas.musicPlaying) {
									this.playTrack(5);
								}
							}
						}
					} else {
						// The piece from the last side-1 move uses image 22.
						Renderer.drawSpriteRegion(XiangqiGame.board[column][row] != movingPiece ? pieceRes : 22, column * 18 - 10, 25 + row * 18, (typeIdx <= 10 ? (typeIdx + 1) / 2 : 6) * 18, XiangqiGame.board[column][row] >= 16 ? 0 : 18, 18, 18, 36, (byte) 0, 3);
					}
				}
				++row;
			}
			++column;
		}
		// Cursor and hints are drawn only on side 0's turn.
		if (XiangqiGame.currentSide == 0) {
			// Blink phase: the first two of every four gameTimer ticks against the last two,
			// shifting the marker by 1 px and swapping its clip.
			int xOffset = ChessCanvas.gameTimer % 4 <= 1 ? 0 : 1;
			int markX = cursorX * 18 - 11 - xOffset;
			int markY = 28 + cursorY * 18 + xOffset;
			Renderer.drawClip(62, markX, markY, ChessCanvas.gameTimer % 4 <= 1 ? (selectedPiece != 32 ? new int[]{42, 23, 21, 21} : new int[]{0, 23, 21, 21}) : (selectedPiece != 32 ? new int[]{23, 0, 23, 23} : new int[]{0, 0, 23, 23}), 36, (byte) 0, 3);
			if (selectedPiece < 16) {
				// Marks the square the selected piece started from.
				Renderer.drawClip(62, XiangqiGame.piecePositions[selectedPiece][0] * 18 - 11, 28 + XiangqiGame.piecePositions[selectedPiece][1] * 18, new int[]{21, 23, 21, 21}, 36, (byte) 0, 2);
				if (ChessCanvas.isHintOn) {
					int ei = 1;
					while (ei < 10) {
						int ej = 1;
						while (ej < 11) {
							// Hints test every square, 90 isLegalMove calls per frame, and ring
							// each legal one with two ellipses in alternating colours.
							if (this.isLegalMove(XiangqiGame.board, selectedPiece, XiangqiGame.piecePositions[selectedPiece], new int[]{ei, ej})) {
								Renderer.drawShape((byte) 2, ei * 18 - 9, 24 + ej * 18, 16, 16, 0, 360, false, 36, ChessCanvas.gameTimer % 4 <= 1 ? 16766498 : 16757760, 13);
								Renderer.drawShape((byte) 2, ei * 18 - 8, 23 + ej * 18, 14, 14, 0, 360, false, 36, ChessCanvas.gameTimer % 4 <= 1 ? 16774546 : 16569200, 13);
							}
							++ej;
						}
						++ei;
					}
				}
			}
			// Last side-1 move: markers on its old and new squares.
			if (this.movingPiece < 32) {
				Renderer.drawClip(59, this.prevPositions[this.movingPiece][0] * 18 - 4, this.prevPositions[this.movingPiece][1] * 18 + 19, ChessCanvas.gameTimer % 4 <= 1 ? new int[]{5, 0, 5, 5} : new int[]{0, 0, 5, 5}, 36, (byte) 0, 3);
				Renderer.drawClip(59, XiangqiGame.piecePositions[this.movingPiece][0] * 18 - 4, XiangqiGame.piecePositions[this.movingPiece][1] * 18 + 19, ChessCanvas.gameTimer % 4 <= 1 ? new int[]{5, 0, 5, 5} : new int[]{0, 0, 5, 5}, 36, (byte) 0, 3);
				int xmove = this.prevPositions[this.movingPiece][0] - XiangqiGame.piecePositions[this.movingPiece][0];
				int ymove = this.prevPositions[this.movingPiece][1] - XiangqiGame.piecePositions[this.movingPiece][1];
				// The path is drawn as an L: along the old y from the old x to the new x, then
				// along the new x from the old y to the new y.
				if (xmove != 0) {
					Renderer.drawShape((byte) 3, this.prevPositions[this.movingPiece][0] * 18 - 2, this.prevPositions[this.movingPiece][1] * 18 + 16, XiangqiGame.piecePositions[this.movingPiece][0] * 18 - 2, this.prevPositions[this.movingPiece][1] * 18 + 16, 20, ChessCanvas.gameTimer % 4 <= 1 ? 2001702 : 60689, 3);
				}
				if (ymove != 0) {
					Renderer.drawShape((byte) 3, XiangqiGame.piecePositions[this.movingPiece][0] * 18 - 2, this.prevPositions[this.movingPiece][1] * 18 + 16, XiangqiGame.piecePositions[this.movingPiece][0] * 18 - 2, XiangqiGame.piecePositions[this.movingPiece][1] * 18 + 16, 20, ChessCanvas.gameTimer % 4 <= 1 ? 2001702 : 60689, 3);
				}
			}
		}
	}

	/**
	 * Maps a slot to its kind, 0 general to 6 soldier, as slotKinds does; any other value, 32
	 * included, gives 0.
	 */
	private static int pieceGroup(int slot) {
		switch (slot) {
		case 0:
		case 16:
			return 0;
		case 1:
		case 2:
		case 17:
		case 18:
			return 1;
		case 3:
		case 4:
		case 19:
		case 20:
			return 2;
		case 5:
		case 6:
		case 21:
		case 22:
			return 3;
		case 7:
		case 8:
		case 23:
		case 24:
			return 4;
		case 9:
		case 10:
		case 25:
		case 26:
			return 5;
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
			return 6;
		default:
			return 0;
		}
	}

	// =======================================================================
	//  Per-frame logic
	// =======================================================================
	public final void tick() {
		// Runs on side 0's turn while input is blocked, as after side 1's move. blinkTimer jumps
		// from 0 to 13 and counts to 19; from a fresh start, winTicks reaches 1 on the seventh
		// call.
		if (currentSide == 0 && ChessCanvas.inputBlocked) {
			if (blinkTimer == 0) {
				blinkTimer = 13;
			}
			if (blinkTimer > 18) {
				++winTicks;
			} else {
				++blinkTimer;
			}
			// At winTicks 1 the handles are forgotten (set to -1) rather than removed.
			if (winTicks == 1) {
				cursorSprite = -1;
				moveSprite = -1;
				bubbleSprite = -1;
			} else {
				if (cursorSprite >= 0) {
					Renderer.getSpriteState(cursorSprite);
				}
				// Slides cursorSprite toward the pixel target of (newX, newY), x * 18 - 2 and y *
				// 18 + 24, but only while its state is -1 or 0.
				if (cursorSprite >= 0 && (Renderer.getSpriteState(cursorSprite) == -1 || Renderer.getSpriteState(cursorSprite) == 0)) {
					if (newY > oldY) {
						if (Renderer.getSpriteY(cursorSprite) < newY * 18 + 24) {
							// A horse's one-square axis moves 3 px per call; every other axis
							// moves stepSpeed.
							if (XiangqiGame.pieceGroup(movedPiece) == 3 && newY - oldY == 1) {
								Renderer.translateSprite(0, 3, cursorSprite);
							} else {
								Renderer.translateSprite(0, stepSpeed, cursorSprite);
							}
						}
					} else if (newY < oldY && Renderer.getSpriteY(cursorSprite) > newY * 18 + 24) {
						if (XiangqiGame.pieceGroup(movedPiece) == 3 && newY - oldY == -1) {
							Renderer.translateSprite(0, -3, cursorSprite);
						} else {
							Renderer.translateSprite(0, -stepSpeed, cursorSprite);
						}
					}
					if (newX > oldX) {
						if (Renderer.getSpriteX(cursorSprite) < newX * 18 - 2) {
							if (XiangqiGame.pieceGroup(movedPiece) == 3 && newX - oldX == 1) {
								Renderer.translateSprite(3, 0, cursorSprite);
							} else {
								Renderer.translateSprite(stepSpeed, 0, cursorSprite);
							}
						}
					} else if (newX < oldX && Renderer.getSpriteX(cursorSprite) > newX * 18 - 2) {
						if (XiangqiGame.pieceGroup(movedPiece) == 3 && newX - oldX == -1) {
							Renderer.translateSprite(-3, 0, cursorSprite);
						} else {
							Renderer.translateSprite(-stepSpeed, 0, cursorSprite);
						}
					}
					// On arrival the banner state is capped at 5 and the cursor sprite's frame at
					// 9.
					if (Renderer.getSpriteY(cursorSprite) == newY * 18 + 24 && newX * 18 - 2 == Renderer.getSpriteX(cursorSprite)) {
						if (Renderer.getSpriteState(bannerSprite) > 5) {
							Renderer.setSpriteState(5, bannerSprite);
						}
						if (Renderer.getSpriteFrame(cursorSprite) > 9) {
							Renderer.setSpriteFrame(9, cursorSprite);
						}
					}
				}
				// The trail sprite moves trailSpeed per call in the direction of the move, with no
				// arrival test.
				if (trailSprite >= 0 && (Renderer.getSpriteState(trailSprite) == -1 || Renderer.getSpriteState(trailSprite) == 0)) {
					if (newY > oldY) {
						Renderer.translateSprite(0, trailSpeed, trailSprite);
					}
					if (newY < oldY) {
						Renderer.translateSprite(0, -trailSpeed, trailSprite);
					}
					if (newX > oldX) {
						Renderer.translateSprite(trailSpeed, 0, trailSprite);
					}
					if (newX < oldX) {
						Renderer.translateSprite(-trailSpeed, 0, trailSprite);
					}
				}
				if (moveSprite >= 0 && (Renderer.getSpriteState(moveSprite) == -1 || Renderer.getSpriteState(moveSprite) == 0)) {
					if (newY > oldY) {
						if (Renderer.getSpriteY(moveSprite) < newY * 18 + 24) {
							if (XiangqiGame.pieceGroup(movedPiece) == 3 && newY - oldY == 1) {
								Renderer.translateSprite(0, 3, moveSprite);
							} else {
								Renderer.translateSprite(0, stepSpeed, moveSprite);
							}
						}
					} else if (newY < oldY && Renderer.getSpriteY(moveSprite) > newY * 18 + 24) {
						if (XiangqiGame.pieceGroup(movedPiece) == 3 && newY - oldY == -1) {
							Renderer.translateSprite(0, -3, moveSprite);
						} else {
							Renderer.translateSprite(0, -stepSpeed, moveSprite);
						}
					}
					if (newX > oldX) {
						if (Renderer.getSpriteX(moveSprite) < newX * 18 - 2) {
							if (XiangqiGame.pieceGroup(movedPiece) == 3 && newX - oldX == 1) {
								Renderer.translateSprite(3, 0, moveSprite);
							} else {
								Renderer.translateSprite(stepSpeed, 0, moveSprite);
							}
						}
					} else if (newX < oldX && Renderer.getSpriteX(moveSprite) > newX * 18 - 2) {
						if (XiangqiGame.pieceGroup(movedPiece) == 3 && newX - oldX == -1) {
							Renderer.translateSprite(-3, 0, moveSprite);
						} else {
							Renderer.translateSprite(-stepSpeed, 0, moveSprite);
						}
					}
					// Arrival here is judged by cursorSprite's position, as above, and removes
					// moveSprite.
					if (Renderer.getSpriteY(cursorSprite) == newY * 18 + 24 && newX * 18 - 2 == Renderer.getSpriteX(cursorSprite)) {
						if (Renderer.getSpriteState(bannerSprite) > 5) {
							Renderer.setSpriteState(5, bannerSprite);
						}
						Renderer.removeSprite(moveSprite);
					}
				}
			}
			// Banner state -9999 ends the wait: pauseTimer drops to 0, and while the game is still
			// running, input is released and the counters are reset for the next move.
			if (Renderer.getSpriteState(bannerSprite) == -9999) {
				if (pauseTimer > 0) {
					pauseTimer = 0;
				}
				if (pauseTimer == 0) {
					Renderer.activeSprite = null;
					if (gamePhase == 2) {
						pauseTimer = 12;
						ChessCanvas.inputBlocked = false;
						winTicks = 0;
						blinkTimer = 0;
					}
				}
			}
		}
		// Side 1 won: clears the capture effects and shows the loss panel.
		if (Renderer.getSpriteState(bannerSprite) == -9999) {
			if (gamePhase != 2) {
				this.clearAnimHandles();
			}
			if (gamePhase == 1) {
				pauseTimer = 12;
				Renderer.drawSprite(72, 31, 75, 20, (byte) 0, 17);
				// Loss panel text comes from row 21 of image 82; the win panel below uses row 0.
				Renderer.drawSpriteRegion(82, 53, 104, 0, 21, 69, 21, 20, (byte) 0, 21);
				++endCounter;
				// First frame only: banner sprite and sound track 3.
				if (endCounter == 1) {
					Renderer.addSprite(91, 115, 0, 46, 40, 0, 0, 18);
					if (ChessCanvas.musicPlaying) {
						this.playTrack(3);
					}
				}
				// After 41 frames the level restarts in the same mode through setupLevel, and play
				// resumes.
				if (endCounter > 40) {
					ChessCanvas.inputBlocked = false;
					endFlag = false;
					movingPiece = 32;
					selectedPiece = 32;
					this.setupLevel();
					winTicks = 0;
					endCounter = 0;
					blinkTimer = 0;
					frameCounter = 0;
					gamePhase = 2;
				}
			}
		}
		// Side 1's turn: the same slide logic, but the target is the cursor square, which
		// movePiece moves onto slot 0 when side 1 captures. Here blinkTimer counts up from its
		// current value to 19 before winTicks starts.
		if (currentSide == 1) {
			if (blinkTimer > 18) {
				++winTicks;
			} else {
				++blinkTimer;
			}
			if (winTicks == 1) {
				this.cursorSprite = -1;
				this.moveSprite = -1;
			} else {
				if (this.cursorSprite >= 0) {
					Renderer.getSpriteState(this.cursorSprite);
				}
				if (this.cursorSprite >= 0 && (Renderer.getSpriteState(this.cursorSprite) == -1 || Renderer.getSpriteState(this.cursorSprite) == 0)) {
					if (cursorY > this.oldY) {
						if (Renderer.getSpriteY(this.cursorSprite) < cursorY * 18 + 24) {
							if (XiangqiGame.pieceGroup(this.movedPiece) == 3 && cursorY - this.oldY == 1) {
								Renderer.translateSprite(0, 3, this.cursorSprite);
							} else {
								Renderer.translateSprite(0, this.stepSpeed, this.cursorSprite);
							}
						}
					} else if (cursorY < this.oldY && Renderer.getSpriteY(this.cursorSprite) > cursorY * 18 + 24) {
						if (XiangqiGame.pieceGroup(this.movedPiece) == 3 && cursorY - this.oldY == -1) {
							Renderer.translateSprite(0, -3, this.cursorSprite);
						} else {
							Renderer.translateSprite(0, -this.stepSpeed, this.cursorSprite);
						}
					}
					if (cursorX > this.oldX) {
						if (Renderer.getSpriteX(this.cursorSprite) < cursorX * 18 - 2) {
							if (XiangqiGame.pieceGroup(this.movedPiece) == 3 && cursorX - this.oldX == 1) {
								Renderer.translateSprite(3, 0, this.cursorSprite);
							} else {
								Renderer.translateSprite(this.stepSpeed, 0, this.cursorSprite);
							}
						}
					} else if (cursorX < this.oldX && Renderer.getSpriteX(this.cursorSprite) > cursorX * 18 - 2) {
						if (XiangqiGame.pieceGroup(this.movedPiece) == 3 && cursorX - this.oldX == -1) {
							Renderer.translateSprite(-3, 0, this.cursorSprite);
						} else {
							Renderer.translateSprite(-this.stepSpeed, 0, this.cursorSprite);
						}
					}
					if (Renderer.getSpriteY(this.cursorSprite) == cursorY * 18 + 24 && cursorX * 18 - 2 == Renderer.getSpriteX(this.cursorSprite)) {
						if (Renderer.getSpriteState(this.bannerSprite) > 5) {
							Renderer.setSpriteState(5, this.bannerSprite);
						}
						if (Renderer.getSpriteFrame(this.cursorSprite) > 9) {
							Renderer.setSpriteFrame(9, this.cursorSprite);
						}
					}
				}
				if (this.trailSprite >= 0 && (Renderer.getSpriteState(this.trailSprite) == -1 || Renderer.getSpriteState(this.trailSprite) == 0)) {
					if (cursorY > this.oldY) {
						Renderer.translateSprite(0, this.trailSpeed, this.trailSprite);
					}
					if (cursorY < this.oldY) {
						Renderer.translateSprite(0, -this.trailSpeed, this.trailSprite);
					}
					if (cursorX > this.oldX) {
						Renderer.translateSprite(this.trailSpeed, 0, this.trailSprite);
					}
					if (cursorX < this.oldX) {
						Renderer.translateSprite(-this.trailSpeed, 0, this.trailSprite);
					}
				}
				if (this.moveSprite >= 0 && (Renderer.getSpriteState(this.moveSprite) == -1 || Renderer.getSpriteState(this.moveSprite) == 0)) {
					if (cursorY > this.oldY) {
						if (Renderer.getSpriteY(this.moveSprite) < cursorY * 18 + 24) {
							if (XiangqiGame.pieceGroup(this.movedPiece) == 3 && cursorY - this.oldY == 1) {
								Renderer.translateSprite(0, 3, this.moveSprite);
							} else {
								Renderer.translateSprite(0, this.stepSpeed, this.moveSprite);
							}
						}
					} else if (cursorY < this.oldY && Renderer.getSpriteY(this.moveSprite) > cursorY * 18 + 24) {
						if (XiangqiGame.pieceGroup(this.movedPiece) == 3 && cursorY - this.oldY == -1) {
							Renderer.translateSprite(0, -3, this.moveSprite);
						} else {
							Renderer.translateSprite(0, -this.stepSpeed, this.moveSprite);
						}
					}
					if (cursorX > this.oldX) {
						if (Renderer.getSpriteX(this.moveSprite) < cursorX * 18 - 2) {
							if (XiangqiGame.pieceGroup(this.movedPiece) == 3 && cursorX - this.oldX == 1) {
								Renderer.translateSprite(3, 0, this.moveSprite);
							} else {
								Renderer.translateSprite(this.stepSpeed, 0, this.moveSprite);
							}
						}
					} else if (cursorX < this.oldX && Renderer.getSpriteX(this.moveSprite) > cursorX * 18 - 2) {
						if (XiangqiGame.pieceGroup(this.movedPiece) == 3 && cursorX - this.oldX == -1) {
							Renderer.translateSprite(-3, 0, this.moveSprite);
						} else {
							Renderer.translateSprite(-this.stepSpeed, 0, this.moveSprite);
						}
					}
					if (Renderer.getSpriteY(this.cursorSprite) == cursorY * 18 + 24 && cursorX * 18 - 2 == Renderer.getSpriteX(this.cursorSprite)) {
						if (Renderer.getSpriteState(this.bannerSprite) > 5) {
							Renderer.setSpriteState(5, this.bannerSprite);
						}
						Renderer.removeSprite(this.moveSprite);
					}
				}
			}
			if (Renderer.getSpriteState(this.bannerSprite) == -9999 && currentSide == 1) {
				if (this.pauseTimer > 0) {
					this.pauseTimer = 0;
				}
				// Starts the search once per player move, after the pause and then delayTimer
				// frames; the 7 set by onKeyPressed means seven calls of waiting.
				if (ChessCanvas.inputBlocked && aiPending && this.pauseTimer == 0) {
					// Counts delayTimer down; at 0, a GameTimerTask is scheduled on a new Timer
					// every 50 ms from now, kept in GameMIDlet.timer so that stopAiTimer can
					// cancel it.
					if (this.delayTimer > 0) {
						this.delayTimer--;
					} else {
						(GameMIDlet.timer = new Timer()).schedule(new GameTimerTask(this), 0L, 50L);
						// Clearing aiPending keeps this to one timer per move.
						aiPending = false;
					}
				}
				// chooseMove has finished: play bestPiece, keep it as movingPiece for highlighting
				// and undo, and rearm pauseTimer while the game runs.
				if (searchDone && this.pauseTimer == 0) {
					Renderer.activeSprite = null;
					this.movingPiece = XiangqiGame.bestPiece;
					// bestPiece 32 means no move was found, so nothing moves.
					if (XiangqiGame.bestPiece < 32) {
						this.movePiece(XiangqiGame.bestPiece, XiangqiGame.bestTarget);
					}
					this.searchDone = false;
					// Unless side 0 has won, blinkTimer restarts for the post-move animation.
					if (gamePhase != 0) {
						this.blinkTimer = 0;
					}
					if (gamePhase == 2) {
						this.pauseTimer = 12;
						this.winTicks = 0;
					}
				} else if (gamePhase == 2 && this.pauseTimer == 0) {
					Renderer.drawSprite(81, 28, 7, 20, (byte) 0, 21);
				}
			}
		}
		// A bubble sprite in state 0 gets the animated art drawn at its position, 10 px to the
		// left.
		if (Renderer.getSpriteState(this.bubbleSprite) == 0) {
			this.drawPieceArt(Renderer.getSpriteX(this.bubbleSprite) - 10, Renderer.getSpriteY(this.bubbleSprite));
		}
		if (Renderer.getSpriteState(this.bannerSprite) == -9999) {
			if (gamePhase != 2) {
				this.clearAnimHandles();
			}
			// Side 0 won: effects are cleared, the win track plays on the first frame, and
			// particles and the win panel are drawn every frame.
			if (gamePhase == 0) {
				this.pauseTimer = 12;
				++this.endCounter;
				if (this.endCounter == 1) {
					Renderer.addSprite(91, 115, 0, 47, 39, 0, 0, 18);
					if (ChessCanvas.musicPlaying) {
						this.playTrack(2);
					}
				}
				this.updateParticles(88, 40);
				Renderer.drawSprite(72, 31, 75, 20, (byte) 0, 17);
				Renderer.drawSpriteRegion(82, 53, 104, 0, 0, 69, 21, 20, (byte) 0, 21);
				// After 41 frames, mode 0 replays, mode 1 returns to screen 21 and mode 2 moves to
				// the next stage on screen 1; all game state is then reset for play.
				if (endCounter > 40) {
					endCounter = 0;
					winTicks = 0;
					switch (ChessCanvas.gameMode) {
					case 0: {
						setupLevel();
						break;
					}
					case 1: {
						// Winning the newest unlocked chapter unlocks the next one; replaying an
						// earlier chapter leaves the count alone.
						if (ChessCanvas.selectedChapter == ChessCanvas.unlockedLevel) {
							++ChessCanvas.unlockedLevel;
						}
						ChessCanvas.setScreen((byte) 21);
						break;
					}
					case 2: {
						// The next stage removes more side-0 pieces; see setupLevel.
						++ChessCanvas.stage;
						ChessCanvas.setScreen((byte) 1);
						break;
					}
					}
					gamePhase = 2;
					endFlag = false;
					selectedPiece = 32;
					movingPiece = 32;
					searchDone = false;
					blinkTimer = 0;
					frameCounter = 0;
					ChessCanvas.inputBlocked = false;
				}
			}
		}
	}

	/**
	 * Cancels and forgets the search timer; does nothing when no timer is set.
	 */
	private static void stopAiTimer() {
		if (GameMIDlet.timer != null) {
			GameMIDlet.timer.cancel();
			GameMIDlet.timer = null;
		}
	}

	/**
	 * Applies a move for either side to piecePositions and board, and records the old and new
	 * squares for the animations. It then passes the turn and ends the game if the new side's
	 * general is gone. Always returns true.
	 */
	private boolean movePiece(int piece, int[] dest) {
		// Read before board is rebuilt: the destination's occupant, or 32.
		prevTarget = (byte) board[dest[0]][dest[1]];
		movedPiece = (byte) piece;
		newX = (byte) dest[0];
		newY = (byte) dest[1];
		oldX = (byte) piecePositions[piece][0];
		oldY = (byte) piecePositions[piece][1];
		piecePositions[piece][0] = dest[0];
		piecePositions[piece][1] = dest[1];
		// Only side 1's moves slide in paint; a capture below cancels the slide.
		if (currentSide == 1) {
			animFrames = 4;
		}
		if (board[dest[0]][dest[1]] < 32) {
			if (currentSide == 1) {
				// When side 1 captures, the cursor jumps to side 0's general.
				cursorX = piecePositions[0][0];
				cursorY = piecePositions[0][1];
			}
			// board still holds the captured slot at this point, so it is looked up before
			// placePieces rebuilds the grid.
			piecePositions[board[dest[0]][dest[1]]][0] = 0;
			// No new effects when the captured slot equals lastMoved.
			if (lastMoved != prevTarget) {
				lastMoved = movedPiece;
				int effectX = dest[0] * 18 - 3;
				int effectY = dest[1] * 18 + 25;
				// keep the three most recent capture effects
				for (int i = 0; i < 4; i++) {
					Renderer.removeSprite(this.animHandles[0][i]);
					this.animHandles[0][i] = this.animHandles[1][i];
					this.animHandles[1][i] = this.animHandles[2][i];
				}
				// Four new sprites around the destination fill row 2, placed from the pixel point
				// x * 18 - 3, y * 18 + 25.
				this.animHandles[2][0] = Renderer.addSprite(effectX - 3, effectY - 12, 0, 63, -2, 6, 0, 11);
				this.animHandles[2][1] = Renderer.addSprite(effectX - 3, effectY - 12, 0, 64, -2, 6, 0, 11);
				this.animHandles[2][2] = Renderer.addSprite(effectX - 3, effectY - 12, 0, 65, -2, 6, 0, 11);
				this.animHandles[2][3] = Renderer.addSprite(effectX + 2, effectY + 2, 0, 66, -2, 6, 0, 10);
			}
			animFrames = 0;
		}
		// Rebuilt only after every coordinate change, including the capture, is in place.
		XiangqiGame.placePieces(XiangqiGame.board, XiangqiGame.piecePositions);
		currentSide = currentSide != 0 ? 0 : 1;
		// The side now to move has lost its general, so the other side wins: side 0 taking slot 16
		// sets gamePhase 0, and side 1 taking slot 0 sets 1.
		if (XiangqiGame.piecePositions[slotStarts[currentSide]][0] == 0) {
			gamePhase = currentSide != 0 ? 0 : 1;
		}
		return true;
	}

	/**
	 * Checks a move for the player's selection, hints and cursor: the destination must be on the
	 * board and in the piece's zone, must not hold an own piece, and the shape and path must fit
	 * the type. start is the piece's current (x, y). It does not test whether the mover's own
	 * general is left attacked.
	 */
	private boolean isLegalMove(int[][] board, int piece, int[] start, int[] dest) {
		int legX = 0;
		int legY = 0;
		int type = pieceTypes[piece];
		boolean inZone;
		// Outside x 1..9 and y 1..10 the zone is false, so only the general-capture rule can still
		// pass, and that also needs a general on the target.
		if (dest[0] >= 1 && dest[0] <= 9 && dest[1] >= 1 && dest[1] <= 10) {
			switch (type) {
			case 0:
				// Side-0 general: palace x 4..6, y 8..10.
				inZone = dest[0] <= 6 && dest[0] >= 4 && dest[1] >= 8;
				break;
			case 1:
				// Side-0 advisor: the five palace points.
				inZone = dest[0] == 4 && dest[1] == 10 || dest[0] == 4 && dest[1] == 8 || dest[0] == 5 && dest[1] == 9
						|| dest[0] == 6 && dest[1] == 10 || dest[0] == 6 && dest[1] == 8;
				break;
			case 2:
				// Side-0 bishop: the seven points it can reach on its own half.
				inZone = dest[0] == 1 && dest[1] == 8 || dest[0] == 3 && dest[1] == 10 || dest[0] == 3 && dest[1] == 6
						|| dest[0] == 5 && dest[1] == 8 || dest[0] == 7 && dest[1] == 10 || dest[0] == 7 && dest[1] == 6
						|| dest[0] == 9 && dest[1] == 8;
				break;
			case 6:
				// Side-0 soldier: never beyond y 7, and on y 6 and 7, before crossing, only on odd
				// x, so a sideways step there is refused. Example: (3, 7) to (4, 7) fails, while
				// (3, 5) to (4, 5) passes.
				if (dest[1] > 7) {
					inZone = false;
				} else if (dest[1] > 5 && dest[0] % 2 == 0) {
					inZone = false;
				} else {
					inZone = true;
				}
				break;
			// Side-1 zones mirror side 0's about the river.
			case 7:
				inZone = dest[0] <= 6 && dest[0] >= 4 && dest[1] <= 3;
				break;
			case 8:
				inZone = dest[0] == 4 && dest[1] == 1 || dest[0] == 4 && dest[1] == 3 || dest[0] == 5 && dest[1] == 2
						|| dest[0] == 6 && dest[1] == 1 || dest[0] == 6 && dest[1] == 3;
				break;
			case 9:
				inZone = dest[0] == 1 && dest[1] == 3 || dest[0] == 3 && dest[1] == 1 || dest[0] == 3 && dest[1] == 5
						|| dest[0] == 5 && dest[1] == 3 || dest[0] == 7 && dest[1] == 1 || dest[0] == 7 && dest[1] == 5
						|| dest[0] == 9 && dest[1] == 3;
				break;
			case 13:
				if (dest[1] < 4) {
					inZone = false;
				} else if (dest[1] < 6 && dest[0] % 2 == 0) {
					inZone = false;
				} else {
					inZone = true;
				}
				break;
			default:
				inZone = true;
				break;
			}
		} else {
			inZone = false;
		}
		if (!inZone) {
			// only a general may leave its zone, by capturing the facing general
			if (pieceTypes[piece] != 0 && pieceTypes[piece] != 7) {
				return false;
			}
			// Side-0 general onto the side-1 general: scans toward smaller y from start along
			// start's x, and the move is legal only if the first piece met is the side-1 general.
			// Only slot 16 has that type, so that piece is the one on the target.
			if (pieceTypes[piece] == 0 && pieceTypes[board[dest[0]][dest[1]]] == 7) {
				boolean facing = false;
				int i = start[1] - 1;
				while (i > 0) {
					if (board[start[0]][i] == 32) {
						i--;
						continue;
					}
					if (pieceTypes[board[start[0]][i]] == 7) {
						facing = true;
					}
					break;
				}
				return facing;
			}
			// Side-1 general onto slot 0: the same scan, toward larger y.
			if (pieceTypes[board[dest[0]][dest[1]]] == 0) {
				boolean facing = false;
				int i = start[1] + 1;
				while (i < 11) {
					if (board[start[0]][i] == 32) {
						i++;
						continue;
					}
					if (pieceTypes[board[start[0]][i]] == 0) {
						facing = true;
					}
					break;
				}
				return facing;
			}
			return false;
		}
		// No piece may land on one of its own side.
		if (slotSides[piece] == 0) {
			if (board[dest[0]][dest[1]] != 32 && slotSides[board[dest[0]][dest[1]]] == 0) {
				return false;
			}
		} else if (slotSides[piece] == 1 && board[dest[0]][dest[1]] != 32 && slotSides[board[dest[0]][dest[1]]] == 1) {
			return false;
		}
		switch (pieceTypes[piece]) {
		case 0:
		case 7:
			// Generals: one orthogonal step.
			if (Math.abs(start[1] - dest[1]) + Math.abs(dest[0] - start[0]) > 1) {
				return false;
			}
			break;
		case 1:
		case 8:
			// Advisors: at most one square each way. Combined with the five points, only diagonal
			// steps remain, since no two of the points are orthogonal neighbours.
			if (Math.abs(start[1] - dest[1]) <= 1 && Math.abs(dest[0] - start[0]) <= 1) {
				break;
			}
			return false;
		case 2:
		case 9:
			// Bishops: exactly two squares diagonally, with the midpoint empty. Example: (3, 10)
			// to (5, 8) needs (4, 9) to be empty.
			if (Math.abs(start[0] - dest[0]) == 2 && Math.abs(start[1] - dest[1]) == 2) {
				if (board[(start[0] + dest[0]) / 2][(start[1] + dest[1]) / 2] != 32) {
					return false;
				}
				break;
			}
			return false;
		case 3:
		case 10:
			// Horses: one by two, with the leg square next to start in the long direction.
			// Example: (2, 10) to (3, 8) has start y - dest y = 2, so the leg is (2, 9).
			if (Math.abs(dest[0] - start[0]) == 1 && Math.abs(dest[1] - start[1]) == 2
					|| Math.abs(dest[0] - start[0]) == 2 && Math.abs(dest[1] - start[1]) == 1) {
				if (dest[0] - start[0] == 2) {
					legX = start[0] + 1;
					legY = start[1];
				} else if (start[0] - dest[0] == 2) {
					legX = start[0] - 1;
					legY = start[1];
				} else if (dest[1] - start[1] == 2) {
					legX = start[0];
					legY = start[1] + 1;
				} else if (start[1] - dest[1] == 2) {
					legX = start[0];
					legY = start[1] - 1;
				}
				if (board[legX][legY] != 32) {
					return false;
				}
				break;
			}
			return false;
		case 4:
		case 11:
			// Chariots: same x or same y, and every square strictly between empty.
			if (start[1] != dest[1] && start[0] != dest[0]) {
				return false;
			}
			if (start[1] == dest[1]) {
				if (start[0] < dest[0]) {
					for (int i = start[0] + 1; i < dest[0]; i++) {
						if (board[i][start[1]] != 32) {
							return false;
						}
					}
				} else {
					for (int i = dest[0] + 1; i < start[0]; i++) {
						if (board[i][start[1]] != 32) {
							return false;
						}
					}
				}
				break;
			}
			if (start[1] < dest[1]) {
				for (int i = start[1] + 1; i < dest[1]; i++) {
					if (board[start[0]][i] != 32) {
						return false;
					}
				}
			} else {
				for (int i = dest[1] + 1; i < start[1]; i++) {
					if (board[start[0]][i] != 32) {
						return false;
					}
				}
			}
			break;
		case 5:
		case 12: {
			if (start[1] != dest[1] && start[0] != dest[0]) {
				return false;
			}
			// Cannons moving to an empty square follow the chariot rule.
			if (board[dest[0]][dest[1]] == 32) {
				if (start[1] == dest[1]) {
					if (start[0] < dest[0]) {
						for (int i = start[0] + 1; i < dest[0]; i++) {
							if (board[i][start[1]] != 32) {
								return false;
							}
						}
					} else {
						for (int i = dest[0] + 1; i < start[0]; i++) {
							if (board[i][start[1]] != 32) {
								return false;
							}
						}
					}
					break;
				}
				if (start[1] < dest[1]) {
					for (int i = start[1] + 1; i < dest[1]; i++) {
						if (board[start[0]][i] != 32) {
							return false;
						}
					}
				} else {
					for (int i = dest[1] + 1; i < start[1]; i++) {
						if (board[start[0]][i] != 32) {
							return false;
						}
					}
				}
				break;
			}
			// a capture needs exactly one screen piece in between
			int screens = 0;
			if (start[1] == dest[1]) {
				if (start[0] < dest[0]) {
					for (int i = start[0] + 1; i < dest[0]; i++) {
						if (board[i][start[1]] != 32) {
							screens++;
						}
					}
				} else {
					for (int i = dest[0] + 1; i < start[0]; i++) {
						if (board[i][start[1]] != 32) {
							screens++;
						}
					}
				}
				if (screens != 1) {
					return false;
				}
				break;
			}
			if (start[1] < dest[1]) {
				for (int i = start[1] + 1; i < dest[1]; i++) {
					if (board[start[0]][i] != 32) {
						screens++;
					}
				}
			} else {
				for (int i = dest[1] + 1; i < start[1]; i++) {
					if (board[start[0]][i] != 32) {
						screens++;
					}
				}
			}
			if (screens != 1) {
				return false;
			}
			break;
		}
		case 6:
			// Side-0 soldiers never move to a larger y, and move one square, forward or sideways.
			if (dest[1] > start[1]) {
				return false;
			}
			if (start[1] - dest[1] + Math.abs(dest[0] - start[0]) > 1) {
				return false;
			}
			break;
		case 13:
			// Side-1 soldiers never move to a smaller y.
			if (dest[1] < start[1]) {
				return false;
			}
			if (dest[1] - start[1] + Math.abs(dest[0] - start[0]) > 1) {
				return false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Draws one frame of a six-phase animation. shapePhase picks the entry in each per-phase table
	 * and wraps after 6. columnFrames, clusterFrames and pairFrames index drawingInfo, whose entry
	 * 15 is all zeros. Example: phase 2 draws drawingInfo[3] eight times, 16 px apart, shifted by
	 * +2.
	 */
	private void drawPieceArt(int cx, int cy) {
		// drawingInfo holds the four-value clip entries passed to Renderer.drawClip for image 61.
		byte[][] drawingInfo = new byte[16][];
		byte[] frame = new byte[4];
		frame[2] = 55;
		frame[3] = 35;
		drawingInfo[0] = frame;
		frame = new byte[4];
		frame[0] = 55;
		frame[2] = 26;
		frame[3] = 16;
		drawingInfo[1] = frame;
		drawingInfo[2] = new byte[]{76, 17, 22, 16};
		frame = new byte[4];
		frame[0] = 85;
		frame[2] = 12;
		frame[3] = 16;
		drawingInfo[3] = frame;
		drawingInfo[4] = new byte[]{55, 17, 10, 16};
		drawingInfo[5] = new byte[]{66, 17, 6, 16};
		drawingInfo[6] = new byte[]{73, 17, 2, 16};
		frame = new byte[4];
		frame[1] = 35;
		frame[2] = 21;
		frame[3] = 27;
		drawingInfo[7] = frame;
		drawingInfo[8] = new byte[]{23, 35, 7, 14};
		drawingInfo[9] = new byte[]{31, 35, 23, 20};
		drawingInfo[10] = new byte[]{55, 34, 23, 18};
		drawingInfo[11] = new byte[]{22, 55, 23, 19};
		drawingInfo[12] = new byte[]{45, 57, 23, 18};
		drawingInfo[13] = new byte[]{79, 36, 23, 14};
		drawingInfo[14] = new byte[]{76, 60, 19, 6};
		drawingInfo[15] = new byte[4];
		byte[] columnFrames = new byte[]{1, 2, 3, 4, 5, 6};
		byte[] columnOffsets = new byte[]{-5, -3, 2, 3, 5, 7};
		byte[] clusterFrames = new byte[]{9, 10, 11, 12, 13, 14};
		byte[] pairFrames = new byte[]{7, 8, 15, 15, 15, 15};
		byte[][] clusterOffsets = {{-18, 6}, {-18, 6}, {-18, 7}, {-18, 6}, {-18, 6}, {-20, 2}};
		byte[][] pairOffsets = {{-26, 1}, {-22, -6}, new byte[2], new byte[2], new byte[2], new byte[2]};
		// A column of eight copies, stacked upward 16 px apart from cy and shifted per phase.
		for (int i = 0; i < 8; i++) {
			Renderer.drawClip(61, cx + columnOffsets[this.shapePhase], cy - (i << 4), drawingInfo[columnFrames[this.shapePhase]], 36, (byte) 0, cy + 31);
		}
		int zoneX = clusterOffsets[this.shapePhase][0];
		int zoneY = clusterOffsets[this.shapePhase][1];
		// Eight copies of the cluster frame around (cx + zoneX, cy + zoneY): five in a lower band
		// and three 23 px higher.
		Renderer.drawClip(61, cx + zoneX - 8, cy + zoneY + 5, drawingInfo[clusterFrames[this.shapePhase]], 36, (byte) 0, cy + 32);
		Renderer.drawClip(61, cx + zoneX + 15, cy + zoneY + 10, drawingInfo[clusterFrames[this.shapePhase]], 36, (byte) 0, cy + 32);
		Renderer.drawClip(61, cx + zoneX - 15, cy + zoneY - 12, drawingInfo[clusterFrames[this.shapePhase]], 36, (byte) 0, cy + 32);
		Renderer.drawClip(61, cx + zoneX + 8 + 29, cy + zoneY + 5, drawingInfo[clusterFrames[this.shapePhase]], 36, (byte) 0, cy + 32);
		Renderer.drawClip(61, cx + zoneX + 15 + 29, cy + zoneY - 12, drawingInfo[clusterFrames[this.shapePhase]], 36, (byte) 0, cy + 32);
		Renderer.drawClip(61, cx + zoneX - 8, cy + zoneY - 23 - 5, drawingInfo[clusterFrames[this.shapePhase]], 36, (byte) 0, cy + 28);
		Renderer.drawClip(61, cx + zoneX + 15, cy + zoneY - 23 - 10, drawingInfo[clusterFrames[this.shapePhase]], 36, (byte) 0, cy + 28);
		Renderer.drawClip(61, cx + zoneX + 8 + 29, cy + zoneY - 23 - 5, drawingInfo[clusterFrames[this.shapePhase]], 36, (byte) 0, cy + 28);
		Renderer.drawClip(61, cx + pairOffsets[this.shapePhase][0], cy + pairOffsets[this.shapePhase][1], drawingInfo[pairFrames[this.shapePhase]], 36, (byte) 0, cy + 29);
		// A second copy of the pair, 21 px to the right, drawn with transform 1.
		Renderer.drawClip(61, cx + pairOffsets[this.shapePhase][0] + 21, cy + pairOffsets[this.shapePhase][1], drawingInfo[pairFrames[this.shapePhase]], 36, (byte) 1, cy + 29);
		if (++this.shapePhase >= columnFrames.length) {
			this.shapePhase = 0;
		}
	}

	// sound control
	public final void playTrack(int track) {
		// Stops whatever is playing, then starts the track only when isMusicOn is set; track 5
		// loads a wav file, the others midi files.
		System.out.println("track=====" + track);
		if (this.music != null) {
			this.music.stop();
			this.music = null;
		}
		if (ChessCanvas.isMusicOn) {
			switch (track) {
			case 0: {
				this.music = new SoundPlayer("/mid/jd.mid", 1);
				this.music.play();
				break;
			}
			case 1: {
				this.music = new SoundPlayer("/mid/bj.mid", 1);
				this.music.play();
				break;
			}
			case 2: {
				this.music = new SoundPlayer("/mid/win.mid", 1);
				this.music.play();
				// Tracks 2 and 3 also add one to the current slot's chapterLevel or totalTime,
				// respectively; both increments happen only inside the isMusicOn branch.
				ChessCanvas.chapterLevel[ChessCanvas.slotIndex]++;
				break;
			}
			case 3: {
				this.music = new SoundPlayer("/mid/f.mid", 1);
				this.music.play();
				ChessCanvas.totalTime[ChessCanvas.slotIndex]++;
				break;
			}
			case 4: {
				this.music = new SoundPlayer("/mid/st.mid", -1);
				this.music.play();
				break;
			}
			case 5: {
				this.music = new SoundPlayer("/mid/cs.wav", -2);
				this.music.play();
				break;
			}
			}
		}
	}

	public final void drawSparks(int cx) {
		// Draws four sparks that fall and sway, using seven clip entries from image 58.
		byte[][] stripFrames = new byte[7][];
		byte[] strip = new byte[4];
		strip[2] = 13;
		strip[3] = 12;
		stripFrames[0] = strip;
		strip = new byte[4];
		strip[0] = 14;
		strip[2] = 12;
		strip[3] = 12;
		stripFrames[1] = strip;
		strip = new byte[4];
		strip[0] = 27;
		strip[2] = 9;
		strip[3] = 12;
		stripFrames[2] = strip;
		strip = new byte[4];
		strip[0] = 37;
		strip[2] = 6;
		strip[3] = 13;
		stripFrames[3] = strip;
		strip = new byte[4];
		strip[0] = 44;
		strip[2] = 11;
		strip[3] = 11;
		stripFrames[4] = strip;
		stripFrames[5] = new byte[]{55, 1, 8, 10};
		stripFrames[6] = new byte[]{63, 2, 11, 9};
		// First call: allocates the arrays and marks the last spark's direction -1 to request
		// seeding.
		if (this.sparkCount == -1) {
			this.sparkCount = 4;
			this.sparkX = new byte[this.sparkCount];
			this.sparkDirection = new byte[this.sparkCount];
			this.sparkSpacing = new byte[this.sparkCount];
			this.sparkDelta = new byte[this.sparkCount];
			this.sparkStep = new byte[this.sparkCount];
			this.sparkFrame = new byte[7];
			this.sparkPos = new short[this.sparkCount];
			this.sparkY = new short[this.sparkCount];
			this.sparkDirection[this.sparkCount - 1] = -1;
		}
		for (int li = 0; li < this.sparkCount; li++) {
			// The -1 on the last spark holds until li reaches it, so all four sparks are seeded in
			// the first call and never again.
			if (this.sparkDirection[this.sparkCount - 1] == -1) {
				this.sparkX[li] = (byte) randomUpTo(40);
				this.sparkSpacing[li] = (byte) (randomUpTo(35) + 30);
				this.sparkFrame[li] = (byte) randomUpTo(6);
				this.sparkStep[li] = (byte) (li + 2);
				this.sparkDelta[li] = (byte) (randomUpTo(this.sparkFrame[li]) + 1);
				// With a frame value of 0, randomUpTo(0) + 1 gives 1, so delta is clamped to the
				// frame value; a delta of 0 leaves the spark without sideways motion.
				if (this.sparkDelta[li] > this.sparkFrame[li]) {
					this.sparkDelta[li] = this.sparkFrame[li];
				}
				this.sparkDirection[li] = (byte) randomUpTo(1);
			}
			// Until y passes 218 the spark falls by li + 2 px per call; past that, it restarts at
			// -10 with a new spacing, frame and speed.
			if (this.sparkY[li] > 218) {
				this.sparkY[li] = -10;
				this.sparkSpacing[li] = (byte) (randomUpTo(35) + 30);
				this.sparkFrame[li] = (byte) (randomUpTo(4) + 2);
				this.sparkDelta[li] = (byte) randomUpTo(this.sparkFrame[li] + 1);
				if (this.sparkDelta[li] > this.sparkFrame[li]) {
					this.sparkDelta[li] = this.sparkFrame[li];
				}
			} else {
				this.sparkY[li] += this.sparkStep[li];
			}
			// Direction 0 moves right until pos passes sparkX, then turns with a new limit of
			// 0..40. Direction 1 moves left until pos is below -sparkX, then turns with a limit of
			// 0..20.
			if (this.sparkDirection[li] == 0) {
				if (this.sparkPos[li] > this.sparkX[li]) {
					this.sparkDirection[li] = 1;
					this.sparkX[li] = (byte) randomUpTo(40);
				} else {
					this.sparkPos[li] += this.sparkDelta[li];
				}
				// Drawn at x = 10 + pos + li * spacing.
				Renderer.drawClip(58, 10 + this.sparkPos[li] + li * this.sparkSpacing[li], 0 + this.sparkY[li], stripFrames[this.sparkFrame[li]], 20, (byte) 0, 21);
			}
			if (this.sparkDirection[li] == 1) {
				if (this.sparkPos[li] < -this.sparkX[li]) {
					this.sparkDirection[li] = 0;
					this.sparkX[li] = (byte) randomUpTo(20);
				} else {
					this.sparkPos[li] -= this.sparkDelta[li];
				}
				Renderer.drawClip(58, 10 + this.sparkPos[li] + li * this.sparkSpacing[li], 0 + this.sparkY[li], stripFrames[this.sparkFrame[li]], 20, (byte) 0, 21);
			}
			// The frame wraps mod 6, so a seeded 6 shows entry 6 only once.
			this.sparkFrame[li]++;
			this.sparkFrame[li] %= 6;
		}
	}

	/**
	 * Returns 0..max inclusive: >>> 1 clears the sign bit, so the remainder is never negative.
	 * Example: randomUpTo(3) gives 0, 1, 2 or 3, and randomUpTo(0) always gives 0.
	 */
	private static int randomUpTo(int max) {
		return (rng.nextInt() >>> 1) % (max + 1);
	}

}
