/*
 * Holds the settings for creating a game table, filled either from a Builder with defaults or from
 * a binary stream, and can be copied, written back to a stream and summarised as a points label.
 * Most settings are public fields. The per-game flags live in a private int bitmask that is
 * reached only through getSign and setSign, with each Sign constant owning one bit. The stream
 * constructor and writeToStream must keep the same field order and widths, since the format
 * carries no field names or length.
 */
package com.syvavex.base.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/** Контейнер для инициализационных параметров, определяющие как создается стол для игры. */
public class TableOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Закрытый или открытый стол. */
	public boolean inviteOnly;
	/** Длительность игры. */
	public int timeGame;
	/** Доп. время. */
	public int timeGameAdd;
	/** Время на ход. */
	public int timePerMove;

	/** Рейтинговая игра. */
	public boolean ratingGame;

	/** Стоимость. */
	public int cost;
	/** Зарезервировано. */
	public int reserved1;

	/** Цвет игрока. */
	public int gameColor;

	/** Количество очков для партии. */
	public int maxPoints;
	/** Режим удвоения: -1 - "/Cr", 0 - "/noDbl". */
	public int minPoints;

	/** Игра с ограничением по времени */
	public boolean withTime;
	/** Игра с ограничением по времени на ход */
	public boolean withTimePerMove;

	/** Игра на лестнице. */
	public boolean ladder;
	/** Без зрителей. */
	public boolean noWatchers;

	/** Поле для размещения признаков партии. */
	private int signs;

	/**
	 * Tests the flag's single bit. The > 0 check holds because every Sign value is a positive bit
	 * below 0x8000, so the masked result is either 0 or that bit.
	 */
	public boolean getSign(Sign sign) {
		return (signs & sign.value) > 0;
	}

	/**
	 * Sets or clears one bit without touching the others. For example, with signs 0x304E, clearing
	 * SPIN (0x4) leaves 0x304A, and setting it again restores 0x304E.
	 */
	public void setSign(Sign sign, boolean newValue) {
		if (newValue) {
			signs = signs | sign.value;
		} else {
			signs = signs & ~sign.value;
		}
	}

	/** Признаки игры. */
	public static enum Sign {
		/**
		 * Each constant is a distinct power of two, so any mix of flags fits in the int mask and
		 * can be combined with bitwise OR.
		 */
		NOTAKEB(0x1),
		LOSDEAL(0x2),
		SPIN(0x4),
		DBL1(0x8),
		DOM9(0x10),
		TOPMLD(0x20),
		FROZ(0x40),
		FROZ2(0x80),
		RED3(0x100),
		WILD(0x200),
		BANK(0x400),
		MANUAL(0x800),
		DISCARD(0x1000),
		SANDBAG(0x2000);

		private int value;

		Sign(int value) {
			this.value = value;
		}

	}

	/** Используется только builder'ом. */
	private TableOptions(
	// @formatter:off
			boolean inviteOnly, 
			int timeGame, 
			int timeGameAdd,
			int timePerMove,
			boolean ratingGame, 
			int cost, 
			int gameColor,
			int maxPoints,
			int minPoints, 
			boolean withTime, 
			boolean optSet, 
			boolean withTimePerMove,
			boolean ladder, 
			boolean noWatchers, 
			int sign)
	// @formatter:on
	{
		this.inviteOnly = inviteOnly;
		this.timeGame = timeGame;
		this.timeGameAdd = timeGameAdd;
		this.timePerMove = timePerMove;
		this.ratingGame = ratingGame;
		this.cost = cost;
		this.gameColor = gameColor;
		this.maxPoints = maxPoints;
		this.minPoints = minPoints;
		this.withTime = withTime;
		this.withTimePerMove = withTimePerMove;
		this.ladder = ladder;
		this.noWatchers = noWatchers;
		this.signs = sign;
		// The builder does not pass reserved1, so every built instance starts with 0 here; only
		// the copy and stream constructors carry another value.
		reserved1 = 0;
	}

	/** Создает копию. */
	public TableOptions(TableOptions other) {
		this.inviteOnly = other.inviteOnly;
		this.timeGame = other.timeGame;
		this.timeGameAdd = other.timeGameAdd;
		this.timePerMove = other.timePerMove;
		this.ratingGame = other.ratingGame;
		this.cost = other.cost;
		this.reserved1 = other.reserved1;
		this.gameColor = other.gameColor;
		this.maxPoints = other.maxPoints;
		this.minPoints = other.minPoints;
		this.withTime = other.withTime;
		this.withTimePerMove = other.withTimePerMove;
		this.ladder = other.ladder;
		this.noWatchers = other.noWatchers;
		this.signs = other.signs;
	}

	/** Builder для TableOptions. */
	public static class Builder {
		boolean inviteOnly = false;
		int timeGame = 5;
		int timeGameAdd = 0;
		int timePerMove = 20;
		boolean ratingGame = true;
		int cost = 0;
		int reserved1;
		int gameColor = 0;
		int maxPoints = 1;
		int minPoints = 0;
		boolean withTime = false;
		boolean withTimePerMove = true;
		boolean ladder = false;
		boolean noWatchers = false;
		boolean optSet;
		/**
		 * The default flag mask is 0x2 | 0x4 | 0x8 | 0x40 | 0x1000 | 0x2000 = 0x304E. setSigns
		 * replaces it wholesale, while setSign edits one bit.
		 */
		private int signs = Sign.SPIN.value | Sign.DBL1.value | Sign.DISCARD.value
				| Sign.SANDBAG.value | Sign.FROZ.value | Sign.LOSDEAL.value;

		public boolean isInviteOnly() {
			return inviteOnly;
		}

		public int getTimeGame() {
			return timeGame;
		}

		public int getTimeGameAdd() {
			return timeGameAdd;
		}

		public int getTimePerMove() {
			return timePerMove;
		}

		public boolean isRatingGame() {
			return ratingGame;
		}

		public int getCost() {
			return cost;
		}

		public int getGameColor() {
			return gameColor;
		}

		public int getMaxPoints() {
			return maxPoints;
		}

		public int getMinPoints() {
			return minPoints;
		}

		public boolean isWithTime() {
			return withTime;
		}

		public boolean isWithTimePerMove() {
			return withTimePerMove;
		}

		public boolean isLadder() {
			return ladder;
		}

		public boolean isNoWatchers() {
			return noWatchers;
		}

		public int getSigns() {
			return signs;
		}

		public Builder setInviteOnly(boolean inviteOnly) {
			this.inviteOnly = inviteOnly;
			return this;
		}

		public Builder setTimeGame(int timeGame) {
			this.timeGame = timeGame;
			return this;
		}

		public Builder setTimeGameAdd(int timeGameAdd) {
			this.timeGameAdd = timeGameAdd;
			return this;
		}

		public Builder setTimePerMove(int timePerMove) {
			this.timePerMove = timePerMove;
			return this;
		}

		public Builder setRatingGame(boolean ratingGame) {
			this.ratingGame = ratingGame;
			return this;
		}

		public Builder setCost(int cost) {
			this.cost = cost;
			return this;
		}

		public Builder setGameColor(int gameColor) {
			this.gameColor = gameColor;
			return this;
		}

		public Builder setMaxPoints(int maxPoints) {
			this.maxPoints = maxPoints;
			return this;
		}

		public Builder setMinPoints(int minPoints) {
			this.minPoints = minPoints;
			return this;
		}

		public Builder setWithTime(boolean withTime) {
			this.withTime = withTime;
			return this;
		}

		public Builder setWithTimePerMove(boolean withTimePerMove) {
			this.withTimePerMove = withTimePerMove;
			return this;
		}

		public Builder setLadder(boolean ladder) {
			this.ladder = ladder;
			return this;
		}

		public Builder setNoWatchers(boolean noWatchers) {
			this.noWatchers = noWatchers;
			return this;
		}

		public Builder setSigns(int signs) {
			this.signs = signs;
			return this;
		}

		public Builder setSign(Sign sign, boolean setOrUnset) {
			if (setOrUnset) {
				this.signs = this.signs | sign.value;
			} else {
				this.signs = this.signs & ~sign.value;
			}
			return this;
		}

		/**
		 * Builds a new instance from the current builder values on each call, so one builder can
		 * produce several independent objects, and later setter calls don't change objects already
		 * created.
		 */
		public TableOptions create() {
			return new TableOptions(inviteOnly, timeGame, timeGameAdd, timePerMove,
					ratingGame, cost, gameColor, maxPoints, minPoints, withTime,
					optSet, withTimePerMove, ladder, noWatchers, signs);
		}

	}

	/**
	 * Reads a fixed 26-byte record: six 1-byte booleans, eight 2-byte shorts and a final 4-byte
	 * int for the flags. Shorts are sign-extended into the int fields, so a stored 0xFFFF reads
	 * back as -1.
	 */
	public TableOptions(DataInputStream in) throws IOException {
		inviteOnly = in.readBoolean();
		timeGame = in.readShort();
		timeGameAdd = in.readShort();
		ratingGame = in.readBoolean();
		cost = in.readShort();
		reserved1 = in.readShort();
		gameColor = in.readShort();
		withTime = in.readBoolean();
		timePerMove = in.readShort();
		withTimePerMove = in.readBoolean();
		maxPoints = in.readShort();
		minPoints = in.readShort();
		ladder = in.readBoolean();
		noWatchers = in.readBoolean();
		signs = in.readInt();
	}

	/**
	 * Writes the same 26-byte layout in the order the stream constructor reads it. writeShort
	 * keeps only the low 16 bits, so an int field outside -32768..32767 does not come back
	 * unchanged: 40000 reads back as -25536 and 70000 as 4464.
	 */
	public void writeToStream(DataOutputStream out) throws IOException {
		out.writeBoolean(inviteOnly);
		out.writeShort(timeGame);
		out.writeShort(timeGameAdd);
		out.writeBoolean(ratingGame);
		out.writeShort(cost);
		out.writeShort(reserved1);
		out.writeShort(gameColor);
		out.writeBoolean(withTime);
		out.writeShort(timePerMove);
		out.writeBoolean(withTimePerMove);
		out.writeShort(maxPoints);
		out.writeShort(minPoints);
		out.writeBoolean(ladder);
		out.writeBoolean(noWatchers);
		out.writeInt(signs);
	}

	/** Форматирует описание стола. Выглядит как "5pt./Cr" */
	public String tableScore() {
		// Traces: maxPoints 5 with minPoints -1 gives "5pt./Cr". maxPoints 1 with minPoints -1
		// gives "1pt.", because /Cr needs more than one point. minPoints 0 gives "/noDbl" for any
		// maxPoints, and any other minPoints adds no suffix.
		return String.format("%dpt.%s", maxPoints, (minPoints == -1 && maxPoints != 1) ? "/Cr"
				: minPoints == 0 ? "/noDbl" : "");
	}

}
