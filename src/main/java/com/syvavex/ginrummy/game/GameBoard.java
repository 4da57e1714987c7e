/*
 * Draws a gin rummy table with OpenGL ES 1.x and turns touch gestures into card moves on a
 * GameState. Four card layouts (myCards, hisCards, centerCards and stockCards) are built on the GL
 * thread by the inner Renderer, filled from the state by refresh, and drawn by onDrawFrame. Touch
 * callbacks arrive on the UI thread and change the same layouts, so they take the renderer's
 * drawLock. A drag runs onDragStarted, then onDragMoved, then onDragStopped or onDragCancelled,
 * and all of them end in stopDraggingCard, which picks the move, updates the layouts and reports
 * it to the state. setState must be called before the GL surface is created, because surface setup
 * reads the state, and rendering happens only on demand, so each visible change ends with
 * requestRender.
 */
package com.syvavex.ginrummy.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.util.AttributeSet;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.ginrummy.GinrummyApplication;
import com.syvavex.ginrummy.R;
import com.syvavex.ginrummy.game.CardView.Position;
import com.syvavex.ginrummy.game.model.Card;
import com.syvavex.ginrummy.game.model.GameState;
import com.syvavex.ginrummy.game.model.GameState.Phase;
import com.syvavex.ginrummy.game.model.GameState.PileType;
import com.syvavex.ginrummy.game.model.Hit;
import com.syvavex.ginrummy.game.model.Meld;
import com.syvavex.ginrummy.game.model.OnPositionListener;
import com.syvavex.ginrummy.game.model.OnScoreChangeListener;
import com.syvavex.ginrummy.game.model.Side;
import com.zenberel.utils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static com.zenberel.utils.DIPConvertor.dptopx;

/**
 * Игровое поле
 */
public class GameBoard extends GLSurfaceView implements PinchZoomListener.OnGesturesListener, OnGameStateChangedListener, OnPositionListener,OnScoreChangeListener {

	/**
	 * Called at the end of Renderer.onSurfaceChanged, so it runs on the GL thread each time the
	 * surface gets a size, after the layouts and text frames are set.
	 */
	public interface OnInitializedListener
	{
		void onOpenglFinishedInitialization();
	}

	/**
	 * onCardsShow fires when the board switches to showing both hands: from onGameStarted outside
	 * PLAY, from startShow, and from onSurfaceChanged in SHOW. onCardsShowEnded fires from
	 * onNewRound.
	 */
	public interface OnCardsShowListener
	{
		void onCardsShow();
		void onCardsShowEnded();
	}

	/**
	 * Receives the candidate arrangements when a knock can be scored more than one way, together
	 * with the knocked card and the point sum of the hand left after it; the choice is closed by
	 * calling meldSelected.
	 */
	public interface OnSeveralMeldsListener
	{
		void onSeveralMelds(List<Meld> melds, Card knock, int cardsSum);
	}

	/**
	 * The initialized and show listeners may stay null, since each call to them is guarded;
	 * onSeveralMeldsListener must be set before a knock can offer several arrangements, because
	 * stopDraggingCard calls it directly.
	 */
	private OnInitializedListener onInitializedListener;
	private OnCardsShowListener onCardsShowListener;
	private OnSeveralMeldsListener onSeveralMeldsListener;

	/** Обработчик нажатий и прочих жестов */
	private PinchZoomListener listener;

	/** Рендерер OpenGL графики */
	private Renderer renderer;

	/** Область куда играем карты противника */
	private RegularCardsLayout hisCards;
	/** Область куда игроем свои карты */
	private RegularCardsLayout myCards;
	/** Область с общими открытыми картами */
	private CardsLayout centerCards;
	/** Область с общими закрытыми картами */
	private CardsLayout stockCards;

	/** Рисуемое состояние игры */
	private GameState state;

	/**
	 * Text label created in onSurfaceCreated and placed beside stockCards by refreshCardsLayout in
	 * the PLAY phase.
	 */
	private GLTextView cribLabel;

	/** Изображение границы пустого поля<br/>
	 * Нарисовано отдельно от других слоев */
	private Sprite cardsPlaceholder;

	/** Для проигрывания звука в главном потоке */
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * True while the player chooses among several meld arrangements after a knock; while it is
	 * set, onDrawFrame draws highlightsMy even in PLAY. Cleared by meldSelected and onNewRound.
	 */
	private boolean chooseMelds = false;
	/**
	 * While true, onDoubleTap and onDragStarted ignore every press on a card.
	 */
	private boolean lockMoves = false;

	public GameState getState() {
		return state;
	}

	/**
	 * Swaps in the drawn state and rebuilds the layouts; before the renderer is initialized
	 * refresh does nothing, and onSurfaceChanged fills the layouts later.
	 */
	public void setState(GameState state) {
		this.state = state;
		refresh();
	}

	/**
	 * Frames are drawn only on requestRender, so every method that changes the picture has to
	 * request one; touches reach this view through PinchZoomListener, which calls back the drag
	 * and tap methods below.
	 */
	public GameBoard(Context context, AttributeSet attrs) {
		super(context, attrs);

		// GL error checking after each GL call is turned on only when the application has logging
		// enabled.
		if(GinrummyApplication.getInstance().isLogEnabled())
			setDebugFlags(DEBUG_CHECK_GL_ERROR);

		renderer = new Renderer();
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		listener = new PinchZoomListener(getContext());
		setOnTouchListener(listener);
		listener.setListener(this);

		// The highlight lists live on the board rather than in the renderer, so they outlast
		// surface recreation; refreshMelds and highlightMyMelds fill them.
		highlightsMy = new ArrayList<RectF>();
		highlightsHis = new ArrayList<RectF>();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads the current state into the layouts again; refresh is a no-op until the renderer
		// reports initialized.
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
        // Highlights are dropped on pause and rebuilt by refreshMelds the next time the hands are
        // shown, including from onSurfaceChanged in SHOW.
        highlightsHis.clear();
        highlightsMy.clear();
	}

	/**
	 * Shows at most one arrow for a move from first to second: center to my hand shows CSArrow,
	 * center to his hand CNArrow, stock to my hand PSArrow, stock to his hand PNArrow. Every other
	 * pair, such as myCards to centerCards after a discard, leaves all four hidden, because they
	 * are all cleared first.
	 */
	private void setArrowsVisibility(CardsLayout first,CardsLayout second)
	{
		Arrow.changeVisibleToFalse();

		if(first == centerCards)
		{
			if(second == myCards)
				Arrow.CSArrow.setVisible(true);
			else if(second == hisCards)
				Arrow.CNArrow.setVisible(true);
		}
		else if(first == stockCards)
		{
			if(second == myCards)
				Arrow.PSArrow.setVisible(true);
			else if(second == hisCards)
				Arrow.PNArrow.setVisible(true);
		}
	}

	/**
	 * Rebuilds the board under drawLock: first the frames are recomputed for the current phase,
	 * then each layout's views are replaced from the matching pile of the state.
	 */
	private void refresh()
	{
		// The layouts exist only after onSurfaceCreated and initialized is set only in
		// onSurfaceChanged, so nothing happens earlier; once initialized, a null state is treated
		// as an error.
		if (renderer != null && renderer.initialized ) {
			if (state == null) {
				throw new NullPointerException();
			}
			else
			{
				renderer.drawLock.lock();
				renderer.refreshCardsLayout(renderer.viewWidth, renderer.viewHeight);

				// The flag is true only when the hands are shown or this device is playing, and
				// only while the player's pile holds no default Card(); so a watcher in PLAY gets
				// false. The other layouts pass showLine.
				myCards.replaceAll(state.getMyPile().getCards(),(renderer.showLine || getState().imPlaying()) && !state.getMyPile().getCards().contains(new Card()));
				hisCards.replaceAll(state.getHisPile().getCards(),renderer.showLine);
				centerCards.replaceAll(state.getPile(PileType.CENTER_CARDS).getCards(),renderer.showLine);
				// In SHOW stockCards is hidden and keeps whatever views it had.
				if (stockCards.isVisible()) {
					stockCards.replaceAll(state.getPile(PileType.STOCK).getCards(),renderer.showLine);
				}
				if(this.renderer.cardsLeft != null) {
					renderer.cardsLeft.setText(String.valueOf(state.getPile(PileType.STOCK).size()));
				}
				requestRender();
				renderer.drawLock.unlock();
			}
		}
	}

	/**
	 * Builds the info text as the target points, a slash and the short game-type title, then on
	 * the next line the table's ticket text when its cost is nonzero; a table played to 100 points
	 * starts with "100/". Nothing happens until the renderer has created gameInfoView.
	 */
	public void setGameRulesMes()
	{
		if(renderer != null && renderer.gameInfoView != null) {
			renderer.drawLock.lock();
			int maxPoints = state.getTable().getOpt().maxPoints;

			StringBuilder sb = new StringBuilder();
			sb.append(maxPoints).append("/");
			sb.append(getContext().getString(state.getTable().getGameType().titleResShort));
			sb.append("\n");
			if(state.getTable().getOpt().cost != 0)
				sb.append(state.getTable().getTicketsStringLong());

			renderer.gameInfoView.setText(sb.toString());
			renderer.drawLock.unlock();
		}
	}

	/**
	 * Ищет перетаскиваемую карту среди карт указанных слоев
	 * @param pile из каких карт в слое искать
	 * @param x в этой точке ищем
	 * @param y
	 * @return нажатая карта, если другие карты из слоя перекрывает искомую -
	 * будет найдена та которая лежит сверху
	 */
	private CardView findPressedCard(CardsLayout pile, float x, float y) {

		// Returns null when the state forbids taking from the touched layout.
		if(pile == centerCards && !(getState().canDragFromCenterCards())) {
			return null;
		}

		if(pile == stockCards && !(getState().canDragFromDiscard())) {
			return null;
		}

		// A stockCards layout holding exactly two cards offers nothing to drag.
		if(pile == stockCards && pile.getCards().size() == 2) {
			return null;
		}

		// Only the top card of centerCards can be taken, and it is hit-tested against the whole
		// layout frame rather than against the card's outline.
		if(pile == centerCards) {
			if (pile.contains(x, y)) {
				return centerCards.getLast();
			} else {
				return null;
			}
		}

		// Scans from the last view down, because later views are painted over earlier ones, so the
		// first hit is the topmost card under the finger.
		for (int i = pile.getCards().size() - 1; i >= 0; i--) {
			CardView card = pile.getCards().get(i);
			if (card.getPosition().containsPoint(x, y)) {
				return card;
			}
		}

		return null;
	}

	/**
	 * Первоначальные настройки перемещаемой карты
	 * @param from слой откуда взяли
	 * @param card сама карта
	 * @param x координаты нажатия при перемещении
	 * @param y
	 */
	private void startDragging(CardsLayout from, CardView card, float x, float y) {
		// Only records the candidate: the card stays in its layout until the first onDragMoved, so
		// a press without movement changes nothing. The copied position and the index let
		// revertCardDrag put the card back.
		movementX = 0;
		movementY = 0;
		isDragging = false;

		cardBeingDragged = card;
		dragStartingPosition = new Position(cardBeingDragged.getPosition().getX(), cardBeingDragged.getPosition().getY(), cardBeingDragged.getPosition().getAngle());

		dragStartingIndex = from.getCards().indexOf(cardBeingDragged);
		dragSource = from;
	}

	/**
	 * вызывается при двойном нажатии на карту<br/>
	 * Определяет, можно ли сыграть карту, и если да,
	 * сразу перемещает её в соответствующий слой
	 * @param x координата нажатия по оси Х
	 * @param y координата нажатия по оси У
	 */
	public void onDoubleTap(float x, float y)
	{
		// Plays the tapped card straight to its destination by faking a drag. It picks the card by
		// the same rules as onDragStarted, marks the drag as started and drops the card on the
		// center of the target layout, so stopDraggingCard applies exactly the checks of a real
		// drop.
		if(!getState().isGameInProgress() || !getState().isRoundInProgress())
			return;

		// Touch y counts down from the top of the view, while the projection set in
		// onSurfaceChanged counts up from the bottom; in an 800-pixel-high view a tap at y=100
		// becomes 700.
		y = renderer.viewHeight - y;

		// Taps are ignored while any card is animating; anyCardAnimating is set by the last drawn
		// frame.
		if (renderer != null && renderer.initialized && !renderer.anyCardAnimating) {
			if (getState().canMove() && !lockMoves) {

				renderer.drawLock.lock();

				// Three cases follow. While isCardToMyPile is false on my turn, a card from my
				// hand goes to centerCards. While it is true, the top of centerCards is tried
				// first, then stockCards, and the card comes to my hand. In SHOW a card from my
				// hand goes onto the opponent's melds unless his hand is gin.
				if (getState().getPhase() == Phase.PLAY && getState().isMyTurn() && !getState().isCardToMyPile()) {
					CardView card = findPressedCard(myCards, x, y);

					// моя очередь, нажатие на карту в моих руках
					if (card != null && (!(card.getCard().equals(getState().getLastOpenCard())) || getState().knockAvailable()) && !myCards.hasUnknownCard()) {
						startDragging(myCards, card, x, y);
						isDragging = true;
						PointF endP = centerCards.getCenter();
						// While the state is knocking, the drop point is the center of stockCards,
						// which stopDraggingCard treats as a knock.
						if(state.isKnocking())
						{
							endP = stockCards.getCenter();
						}
						stopDraggingCard(false, endP.x, endP.y);
					}
				} else if (getState().getPhase() == Phase.PLAY && getState().isCardToMyPile()) {

					// моя очередь, нажатие на  карту в центральных картах	или в прикупе (в зависимости от типа игры)
					CardView card = findPressedCard(centerCards, x, y);
					if(card != null)
					{
						startDragging(centerCards, card, x, y);
						isDragging = true;
						PointF endP = myCards.getCenter();
						stopDraggingCard(false, endP.x, endP.y);
					}
					else
					{
						card = findPressedCard(stockCards, x, y);
						if(card != null)
						{
							startDragging(stockCards, card, x, y);
							isDragging = true;
							PointF endP = myCards.getCenter();
							stopDraggingCard(false, endP.x, endP.y);
						}
					}

				} else if (getState().getPhase() == Phase.SHOW && getState().canDropCardsToOpponentsHand() && !getState().getHisMeld().isGin(getState().getHisPile().getCards())) {
					CardView card = findPressedCard(myCards, x, y);
					if (card != null) {
						startDragging(myCards, card, x, y);
						isDragging = true;
						PointF	endP = hisCards.getCenter();
						stopDraggingCard(false, endP.x, endP.y);
					}
				}

				renderer.drawLock.unlock();

				requestRender();
			}
		}

	}

	/**
	 * вызывается при начале перемещении карты<br/>
	 * После нажатия определяет, возможно ли начать перемещение карты,
	 * если да, то начинает перемещение
	 * @param x координата нажатия по оси Х
	 * @param y координата нажатия по оси У
	 */
	public void onDragStarted(float x, float y)
	{
		// Uses the same card selection as onDoubleTap but only records the candidate; what happens
		// is decided when the finger is released.
		if(!getState().isGameInProgress() || !getState().isRoundInProgress())
			return;

		y = renderer.viewHeight - y;
		if (renderer != null && renderer.initialized && !renderer.anyCardAnimating) {
			if (getState().canMove() && !lockMoves) {
				renderer.drawLock.lock();

				if (getState().getPhase() == Phase.PLAY && getState().isMyTurn() && !getState().isCardToMyPile()) {
					CardView card = findPressedCard(myCards, x, y);

					// моя очередь, нажатие на карту в моих руках
					if (card != null && (!(card.getCard().equals(getState().getLastOpenCard())) || getState().knockAvailable()) && !myCards.hasUnknownCard()) {
						startDragging(myCards, card, x, y);
					}
				} else if (getState().getPhase() == Phase.PLAY && getState().isCardToMyPile()) {
					// моя очередь, нажатие на  карту в центральных картах	или в прикупе (в зависимости от типа игры)
					CardView card = findPressedCard(centerCards, x, y);
					if(card == null)
					{
						card = findPressedCard(stockCards, x, y);
						if(card != null)
						{
							startDragging(stockCards, card, x, y);
						}
					}
					else
					{
						startDragging(centerCards, card, x, y);
					}
				} else if (getState().getPhase() == Phase.SHOW && getState().canDropCardsToOpponentsHand() && !getState().getHisMeld().isGin(getState().getHisPile().getCards())) {
					CardView card = findPressedCard(myCards, x, y);
					if (card != null) {
						startDragging(myCards, card, x, y);
					}
				}
				renderer.drawLock.unlock();
			}
		}
	}

	/** перетаскиваемая карта */
	private CardView cardBeingDragged;
	/** позиция карты при начале перемещения (для возврата карты)
	 * если она отпущена не над местом дропа */
	private Position dragStartingPosition;
	/** индекс карты в слое откуда она была взята */
	private int dragStartingIndex;
	/** Слой откуда карта была взята */
	private CardsLayout dragSource;
	/** Флаг перетаскивания карты*/
	private boolean isDragging;
	/**
	 * Movement summed since startDragging; it is applied only on the first move, in one step, when
	 * the card is lifted out of its layout.
	 */
	private float movementX;
	private float movementY;

	/**
	 * вызывается при перемещении карты<br/>
	 * контролирует перемещение, при первом перемещении убирает
	 * карту из текущего слоя
	 * @param dx сдвиг по оси X
	 * @param dy сдвиг по оси У
	 */
	public void onDragMoved(float dx, float dy) {
		dy = -dy; // y axis is inverted here
		if (cardBeingDragged != null) {
			renderer.drawLock.lock();
			movementX += dx;
			movementY += dy;
			// The first move is where the drag really starts: the card is shifted by the summed
			// movement and removed from its source, so the remaining cards close the gap. Later
			// moves shift it by each delta alone.
			if (!isDragging) {
				isDragging = true;
				cardBeingDragged.getPosition().move(movementX,movementY);

				dragSource.remove(cardBeingDragged);
				dragSource.relayout(dragSource == myCards);
			} else {
				cardBeingDragged.getPosition().move(dx, dy);
			}
			renderer.drawLock.unlock();
			requestRender();
		}
	}

	/**
	 * возврат карты в исходный слой из которого она была взята при перемещении<br/>
	 * @param shiftFromPointOfStop - нужно ли вставить карту в слой по точке куда она была
	 * перемещена
	 */
	private void revertCardDrag(boolean shiftFromPointOfStop) {
		// If the card never left its layout (after a double tap, or a cancel before any move), it
		// animates back to its recorded position. Otherwise it is put back either at the slot
		// under its bottom-left corner or at its original index, and relayout animates it home.
		isDragging = false;

		if (dragSource.getCards().contains(cardBeingDragged)) {
				cardBeingDragged.setPosition(dragStartingPosition, true);
		}
		else
		{
			if(shiftFromPointOfStop)
			{
				PointF p = cardBeingDragged.getPosition().getBottomLeftCorner();
				dragSource.getCards().add(dragSource.getIndex(p.x, p.y), cardBeingDragged);
			}
			else
			{
				dragSource.getCards().add(dragStartingIndex, cardBeingDragged);
			}
			dragSource.relayout(dragSource == myCards);
		}

	}

	/**
	 * завершение перемещения при дропе на другой слой
	 * @param target слой на который была положена перетаскиваемая карта
	 */
	private void completeCardDrag(CardsLayout target) {
		isDragging = false;
		// The removal matters after a double tap, where onDragMoved never lifted the card out.
		dragSource.remove(cardBeingDragged);
		target.add(cardBeingDragged);

		dragSource.relayout(dragSource == myCards);

		// A card drawn from stockCards into my hand gets no relayout here. Otherwise relayout
		// receives true for myCards, true for hisCards only when that hand shows no default
		// Card(), and false for the other layouts.
		if(target != myCards || dragSource != stockCards)
			target.relayout(target == myCards ? true : target == hisCards ? !hisCards.hasUnknownCard() : false);
	}

	/**
	 * вызывается после того как пользователь перестает перетаскивать карту
	 * после этого мы либо возвращаем карту в исходный слой, либо помещаем
	 * её в слой на который она попала перетаскиванием
	 * @param cancelled true если перетаскивание было отменено
	 * @param x координаты после перемещения
	 * @param y
	 */
	private void stopDraggingCard(boolean cancelled, float x, float y) {
		// Decides the drop under drawLock. A card from my hand dropped on centerCards is
		// discarded. A center or stock card dropped on my hand is drawn. A hand card dropped on
		// stockCards knocks. In SHOW, a card dropped on the opponent's hand is laid off on his
		// melds. A cancel, or anything else, reverts.
		renderer.drawLock.lock();
		boolean canPlay = getState().getPhase() == Phase.PLAY;

		if (isDragging) {

			if (cancelled) {
				revertCardDrag(false);
			}
			else if (centerCards.contains(x, y) && canPlay && !getState().isCardToMyPile() && !getState().knockAvailable(cardBeingDragged.getCard())) {
				if (dragSource == myCards) {
					// The state is updated before the layouts; then the card is tagged with my
					// color and sent to the server.
					getState().putCard();
					completeCardDrag(centerCards);

					cardBeingDragged.getCard().setTag(getState().getMyColor());
					setArrowsVisibility(dragSource,centerCards);

					getState().sendMoveToServer(cardBeingDragged.getCard(), false, false);
				} else {
					revertCardDrag(false);
				}
			}
			else if ((dragSource == centerCards || dragSource == stockCards) && myCards.contains(x, y) && getState().isCardToMyPile() && canPlay) {
				getState().takeCard();
				completeCardDrag(myCards);

				cardBeingDragged.getCard().setTag(getState().getMyColor());
				// The first flag is true only for draws, and the second only for draws taken from
				// stockCards.
				getState().sendMoveToServer(cardBeingDragged.getCard(), true, dragSource == stockCards ? true : false);

				setArrowsVisibility(dragSource,myCards);
				// Reads the state's STOCK count after takeCard, so a draw from the stock lowers
				// the shown number at once.
				renderer.cardsLeft.setText(String.valueOf(state.getPile(PileType.STOCK).size()));
			}
			else if (canPlay && dragSource == myCards && stockCards.contains(x, y) && getState().knockAvailable(cardBeingDragged.getCard()) && !getState().isCardToMyPile()) {
				getState().putCard();
				completeCardDrag(stockCards);

				cardBeingDragged.getCard().setTag(getState().getMyColor());
				setArrowsVisibility(dragSource,stockCards);

				// Melds are searched in my hand without the knocked card, within the score the
				// state allows for a knock.
				List<Card> afterStockLeft = new ArrayList<Card>();
				afterStockLeft.addAll(getState().getMyPile().getCards());
				afterStockLeft.remove(cardBeingDragged.getCard());
				List<Meld> myMelds = Meld.findMeldsLimit(Hit.getAllHits(afterStockLeft),getState().getScoreToKnock(),Card.getCardsSum(afterStockLeft));
				// With the selectsAllMelds preference every arrangement within the limit is
				// offered; by default findBestMeldsLimit narrows the list first.
				boolean selectAllMelds = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance()).getBoolean("selectsAllMelds", false);
				if (!selectAllMelds) {
					myMelds = Meld.findBestMeldsLimit(myMelds);
				}
				// With more than one candidate the choice goes to the listener, and chooseMelds
				// keeps my highlights drawn; with exactly one, the knock runs at once with that
				// meld's index.
				if(myMelds.size() > 1)
				{
					chooseMelds = true;
					onSeveralMeldsListener.onSeveralMelds(myMelds, cardBeingDragged.getCard(), Card.getCardsSum(afterStockLeft));
				}
				else
				{
					getState().knock(cardBeingDragged.getCard(), myMelds.get(0).getIndex());
				}
			}
			else if (getState().getPhase() == Phase.SHOW && hisCards.contains(x, y)
					&& Hit.changeHits(getState().getHisMeld(), getState().getHisPile().getCards(), cardBeingDragged.getCard())) {
				completeCardDrag(hisCards);
				getState().attachCardToMeld(cardBeingDragged.getCard(), false);

				refreshMelds();

			} else {
				revertCardDrag(false);
			}
		}

		// Cleared in every case, so the next press starts fresh; a press that never moved leaves
		// isDragging false, and only this line has any effect.
		cardBeingDragged = null;

		renderer.drawLock.unlock();
		requestRender();
	}

	/**
	 * Ends the meld choice opened by a knock with several options; after this, onDrawFrame stops
	 * drawing highlightsMy during PLAY.
	 */
	public void meldSelected()
	{
		chooseMelds = false;
	}

	/**
	 * вызывается когда пользователь отпустил перетаскиваемую карту
	 * @param x координаты дропа
	 * @param y
	 * @param vX скорость движения пальца перед дропом
	 * @param vY
	 */
	public void onDragStopped(float x, float y, float vX, float vY) {
		if (cardBeingDragged != null) {
			// Flips y into GL coordinates; the release velocity is not used.
			stopDraggingCard(false, x, renderer.viewHeight - y);
		}
	}

	/**
	 * вызывается при отмене перетаскивания карты
	 */
	public void onDragCancelled() {
		if (cardBeingDragged != null) {
			// The card's own position is already in GL coordinates, and a cancelled drop always
			// reverts whatever point is given.
			stopDraggingCard(true, cardBeingDragged.getPosition().getX(), cardBeingDragged.getPosition().getY());
		}
	}


	@Override
	public void onGameStarted() {
		// Rebuilds the layouts. When a show listener is set and the game resumes outside PLAY, the
		// meld highlights are computed under the lock before the listener hears that the hands are
		// shown.
		refresh();
		if(onCardsShowListener != null) {
			if(state.getPhase() == GameState.Phase.PLAY) {
				Log.d("phase play");
			}
			else {
				Log.d("phase show");
				renderer.drawLock.lock();
				refreshMelds();
				renderer.drawLock.unlock();
				onCardsShowListener.onCardsShow();
			}
		}
	}

	@Override
	public void onRoundStarted() {}

	@Override
	public void onRoundFinished() {
		// A drag still in progress is cancelled, and the card returns to its layout, so no card
		// stays lifted across rounds.
		if(cardBeingDragged != null)
			stopDraggingCard(true,0,0);
	}

	@Override
	public void onGameFinished() {

	}

	@Override
	public void onTurnChanged(Color turn) {

	}

	@Override
	public void onPhaseChanged()
	{

	}

    public boolean isInitialized() {
        return renderer != null && renderer.initialized;
    }

	public OnInitializedListener getOnInitializedListener() {
		return onInitializedListener;
	}

	public void setOnInitializedListener(
			OnInitializedListener onInitializedListener) {
		this.onInitializedListener = onInitializedListener;
	}

	public OnCardsShowListener getOnCardsShowListener() {
		return onCardsShowListener;
	}

	public void setOnCardsShowListener(OnCardsShowListener onCardsShowListener) {
		this.onCardsShowListener = onCardsShowListener;
	}

	public OnSeveralMeldsListener getOnSeveralMeldsListener() {
		return onSeveralMeldsListener;
	}

	public void setOnSeveralMeldsListener(
			OnSeveralMeldsListener onSeveralMeldsListener) {
		this.onSeveralMeldsListener = onSeveralMeldsListener;
	}

	@Override
	public void onCenterCardsDiscard() {
		requestRender();
	}

	@Override
	public void onCardMoved(PileType from, PileType to, Card fromCard, Card toCard) {
		// Animates a move reported by the state. The PileType pair picks the source and target
		// layouts; the view showing fromCard is moved and given toCard, so the view can change its
		// face on the way, and it then slides to its slot in the target.
		if(renderer != null && renderer.initialized) {
			renderer.drawLock.lock();

			CardsLayout fromPile = null;
			CardsLayout toPile = null;
			boolean relayoutFlag = false;
			// Hand to center, center to hand, stock to center and hand to hand are matched
			// explicitly; every other pair is handled as stockCards to the target hand.
			if ((from == PileType.NORTH_CARDS || from == PileType.SOUTH_CARDS) && to == PileType.CENTER_CARDS) {
				fromPile = state.isMyPile(from) ? myCards : hisCards;
				toPile = centerCards;
			} else if (from == PileType.CENTER_CARDS && (to == PileType.NORTH_CARDS || to == PileType.SOUTH_CARDS)) {
				fromPile = centerCards;
				toPile = state.isMyPile(to) ? myCards : hisCards;
			} else if (from == PileType.STOCK && to == PileType.CENTER_CARDS) {
				fromPile = stockCards;
				toPile = centerCards;
			} else {
				if ((to == PileType.NORTH_CARDS || to == PileType.SOUTH_CARDS) && (from == PileType.NORTH_CARDS || from == PileType.SOUTH_CARDS)) {
					// For a hand-to-hand move the source is the hand other than the target, and
					// only in this case does relayout get true.
					fromPile = state.isMyPile(to) ? hisCards : myCards;
					toPile = state.isMyPile(to) ? myCards : hisCards;
					relayoutFlag = true;
				} else {
					fromPile = stockCards;
					toPile = state.isMyPile(to) ? myCards : hisCards;
				}
			}


			// find locates the view by fromCard, which is set on it again before removal; toCard
			// is set only after it has left the source.
			CardView cardView = fromPile.find(fromCard);
			cardView.setCard(fromCard);
			fromPile.remove(cardView);
			cardView.setCard(toCard);
			toPile.add(cardView);
			cardView.setPosition(toPile.getPosition(cardView), true);

			fromPile.relayout(relayoutFlag);

			if(getState().isMyPile(to) && getState().imPlaying())
			{
				myCards.replaceAll(state.getMyPile().getCards(),true);
			}

			toPile.relayout(relayoutFlag);
			renderer.cardsLeft.setText(String.valueOf(state.getPile(PileType.STOCK).size()));

			setArrowsVisibility(fromPile,toPile);

			renderer.drawLock.unlock();
			requestRender();
		}
	}

	@Override
	public void onFirstCardReceived(Card firstCard) {
		if(renderer != null && renderer.initialized) {
			renderer.drawLock.lock();
			// Starts the stock anew: it is emptied, frames are recomputed, and a new view for
			// firstCard appears at the center of centerCards and animates onto stockCards.
			stockCards.replaceAll(new ArrayList<Card>());
			renderer.refreshCardsLayout(renderer.viewWidth, renderer.viewHeight);

			CardView cardView = new CardView(firstCard, centerCards.getFrame().centerX(), centerCards.getFrame().centerY(), 0);

			stockCards.add(cardView);
			cardView.setPosition(stockCards.getPosition(cardView), true);

			// The views still in centerCards are turned into default Card() values.
			for (CardView cView : centerCards.getCards()) {
				cView.setCard(new Card());
			}

			renderer.cardsLeft.setText(String.valueOf(state.getPile(PileType.STOCK).size()));
			renderer.drawLock.unlock();
			requestRender();
		}
	}

	public void onConnectionProblemsStart() {

	}

	public void onConnectionProblemsEnd() {

	}

	public void onOpponentLostConnection() {

	}

	public void onOpponentReconnected() {

	}

	@Override
	public void onReject() {

	}

	@Override
	public void onDealReceived() {
		// Moves the final card onto stockCards and opens the show through startShow once its
		// animation ends.
		if(renderer != null && renderer.initialized) {
			Log.d("Deal received");
			renderer.drawLock.lock();

			Arrow.changeVisibleToFalse();

			if(!getState().isMyKnock())
			{
				// When the knock was not mine, the state's top STOCK card is the one to reveal.
				// Its tag holds the PileType of the hand it came from, where it is still shown as
				// a default Card(), which find locates.
				Card firstCard = getState().getPile(PileType.STOCK).get(getState().getPile(PileType.STOCK).size() - 1);
				CardsLayout fromPile = state.isMyPile((PileType) firstCard.getTag()) ? myCards : hisCards;
				CardView firstCardView = fromPile.find(new Card());

				fromPile.remove(firstCardView);
				firstCardView.setCard(firstCard);
				stockCards.add(firstCardView);
				firstCardView.setPosition(stockCards.getPosition(firstCardView), true);
				firstCardView.setAnimationListener(new AnimationListener() {
					@Override
					public void onAnimationEnd() {
						startShow();
					}
				});
				fromPile.relayout();
				stockCards.relayout();
			}
			else
			{
				CardView last = stockCards.getCards().getLast();

				if(last.isAnimating())
				{
					last.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationEnd() {
							startShow();
						}
					});
				}
				else
				{
					startShow();
				}
			}

			renderer.drawLock.unlock();

			requestRender();
		}
	}

	@Override
	public void onScoreCountingComplete(Side winner) {
	}

	@Override
	public void onScoreChanged() {

	}

	@Override
	public void onNewRound() {
		// Resets the board for a new deal and animates the deal.
		if(renderer != null && renderer.initialized) {
			renderer.drawLock.lock();

			chooseMelds = false;
			refresh();

			// Forced off after refresh, which may have set it from the phase.
			renderer.showLine = false;

			if(onCardsShowListener != null)
				onCardsShowListener.onCardsShowEnded();

			Position deckPosition = getDeckPosition();

			List<CardView> allCards = new ArrayList<CardView>();
			allCards.addAll(hisCards.getCards());

			// My own cards are animated here only while watching; for a playing device,
			// onMyCardsReceived animates them.
			if(getState().imWatching()) {
				allCards.addAll(myCards.getCards());
			}

			renderer.cardsLeft.setText(String.valueOf(state.getPile(PileType.STOCK).size()));

			// Each card jumps to the deck position and slides back to its slot over 300 ms,
			// starting 100 ms after the previous card; with 10 cards, the last one starts at 900
			// ms and lands at 1200 ms.
			int delay = 0;
			for(CardView card : allCards)
			{
				Position oldPos = card.getPosition();
				card.setPosition(deckPosition,false);
				card.setPosition(oldPos, true,300L,delay);
				delay += 100;
			}

			SoundEngine.getInstance().playRandomSound(SoundEngine.Category.GLOBAL, SoundEngine.Sound.SHUFF1,SoundEngine.Sound.SHUFF2,SoundEngine.Sound.SHUFF3,SoundEngine.Sound.SHUFF4);

			renderer.drawLock.unlock();
			requestRender();
		}
	}

	/**
	 * Returns a default-size card whose bottom-left corner sits on the bottom-left corner of the
	 * stockCards frame: its center is half a card width right of the frame's left edge and half a
	 * card height above its bottom in GL coordinates.
	 */
	public CardView.Position getDeckPosition()
	{
		float centerX = stockCards.getFrame().left + CardView.DEFAULT_WIDTH / 2;
		float centerY = stockCards.getFrame().bottom + CardView.DEFAULT_HEIGHT / 2;
		return new Position(centerX,centerY,CardView.DEFAULT_WIDTH, CardView.DEFAULT_HEIGHT, 0);
	}

	@Override
	public void onMyCardsReceived() {
		if(renderer != null && renderer.initialized) {

			renderer.drawLock.lock();

			Position pos = getDeckPosition();

			myCards.replaceAll(state.getMyPile().getCards(),true);

			List<CardView> allCards = new ArrayList<CardView>();
			allCards.addAll(myCards.getCards());

			renderer.cardsLeft.setText(String.valueOf(state.getPile(PileType.STOCK).size()));

			for (CardView card : allCards) {
				Position oldPos = card.getPosition();
				card.setPosition(pos, false);
				card.setPosition(oldPos, true, 600L, 0);
			}

			SoundEngine.getInstance().playRandomSound(SoundEngine.Category.GLOBAL, SoundEngine.Sound.SHUFF1, SoundEngine.Sound.SHUFF2, SoundEngine.Sound.SHUFF3, SoundEngine.Sound.SHUFF4);

			renderer.drawLock.unlock();

			requestRender();
		}
	}

    /**
     * Switches the board to showing both hands. After a one-second pause it recomputes the frames
     * for the current phase under drawLock, notifies the show listener, reloads every layout from
     * the state and recomputes the meld highlights. The sound is posted to the main looper through
     * handler.
     */
    private void startShow()
	{
		requestRender();

		try {
			Thread.sleep(1000);//ждем, чтоб карта дозаанимировалась
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		renderer.drawLock.lock();

		renderer.refreshCardsLayout(renderer.viewWidth, renderer.viewHeight);
		if(onCardsShowListener != null)
			onCardsShowListener.onCardsShow();

		centerCards.replaceAll(state.getPile(PileType.CENTER_CARDS).getCards());
		myCards.replaceAll(state.getMyPile().getCards(),true);
		hisCards.replaceAll(state.getHisPile().getCards(),true);
		stockCards.replaceAll(state.getPile(PileType.STOCK).getCards());
		refreshMelds();

		handler.post(new Runnable() {

			@Override
			public void run() {
				SoundEngine.getInstance().playSound(SoundEngine.Sound.ACT, SoundEngine.Category.GLOBAL);
			}
		});

		requestRender();

		renderer.drawLock.unlock();
	}

    //Фичи показа комбинаций
	/** Все комбинации, которые получили подсветку на данный момент
	 */
	private List<RectF> highlightsMy;
	private List<RectF> highlightsHis;

	/**
	 * пересчитывает прямоугольники подсветки
	 * для всех комбинаций в картах обоих игроков
	 * */
	private void refreshMelds() {
		// Both lists are rebuilt from scratch. Any exception, for example from a meld card that
		// has no view in the layout, is only logged, and the lists keep whatever was added before
		// it.
		try {
			highlightsMy.clear();
			highlightsHis.clear();
			for(Hit hit : getState().getHisMeld().getHits()) {
				highlightsHis.addAll(findHighlightedRectanglesInMeld(hit, hisCards));
			}
			for(Hit hit : getState().getMyMeld().getHits()) {
				highlightsMy.addAll(findHighlightedRectanglesInMeld(hit, myCards));
			}
		} catch(Exception e) {
			Log.d(e.toString());
			Log.d("Error during founding melds");
		}
	}

	/**
	 * находит прямоугольники подсветки для всех карт комбинации
	 * в указанном слое
	 */
	private List<RectF> findHighlightedRectanglesInMeld(Hit hit, RegularCardsLayout pile) {
		// One rectangle per card of the hit, in the hit's card order.
		List<RectF> highlightRectangles = new ArrayList<RectF>();
		for (Card card : hit.getCards()) {
			highlightRectangles.add(findHighlightedRect(hit.isStreet(), card, pile));
		}
		return highlightRectangles;
	}

	/**
	 * Replaces my highlights with those of the given arrangement; onDrawFrame shows them while
	 * chooseMelds is set or the hands are shown.
	 */
	public void highlightMyMelds(Meld meld)
	{
		renderer.drawLock.lock();
		highlightsMy.clear();
		for (Hit hit : meld.getHits()) {
			highlightsMy.addAll(findHighlightedRectanglesInMeld(hit, myCards));
		}
		requestRender();
		renderer.drawLock.unlock();
	}

	/**
	 * функция находит ограничивающий прямоугольник подсветки для одной карты комбинации
	 * @param isRun это стрит или нет
	 * @param card это основная карта от которой мы следуем в поисках следующей (если всё ещё в том же хите или нет)
	 * @param pile слот с картами в котором мы ищем
	 */
	private RectF findHighlightedRect(boolean isRun, Card card, RegularCardsLayout pile) {
		// Starts from the card's bounding rectangle and narrows it to a thin bar; the bar stays
		// within the part of the card that the cards over it leave visible.
		CardView cardView = pile.find(card);
		RectF rect = new RectF(cardView.getPosition().getBoundingRect());

		//следуем вправо по масти или по достоинству в зависимости от того стрит это или сет
		//в поисках следующей карты слота
		if (isRun == true) {
			CardView startView = pile.find(card);
			float startRightX = startView.getPosition().getBoundingRect().right;
			// For a run the bar is horizontal: it is lowered from the card's top by 1/20 of the
			// card height and is 1/10 high; with card height 100 and the top at 500, it runs from
			// 495 down to 485.
			rect.top -= pile.getCardHeight() / 20f;
			rect.bottom = rect.top - pile.getCardHeight() / 10f;
			// Steps up ranks with nextRankCard until KING. The first card found in the layout
			// whose left edge lies left of the start card's right edge sets the bar's right end;
			// if none is found, the bar keeps the card's full width.
			while (card.getRank() != Card.Rank.KING) {
				card = card.nextRankCard();
				cardView = pile.find(card);
				if (cardView != null) {
					float cardXLeft = cardView.getPosition().getBoundingRect().left;
					if (cardXLeft < startRightX) {
						rect.right = cardXLeft;
						return rect;
					}
				}
			}
		}
		else {
			CardView startView = pile.find(card);
			float startBottomY = startView.getPosition().getBoundingRect().bottom;
			// For a set the bar is vertical: it starts 1/30 of the card height in from the left
			// edge and is 1/10 wide.
			rect.left += pile.getCardHeight() / 30f;
			rect.right = rect.left + pile.getCardHeight() / 10f;
			// Steps through the other suits with nextSuitCard until HEARTS, checking each suit's
			// cards from KING down to ACE.
			while (card.getSuit() != Card.Suit.HEARTS) {
				card = card.nextSuitCard();

				Card newCard = new Card(card.getSuit(), Card.Rank.KING);
				cardView = pile.find(newCard);
				if (cardView != null) {
					float cardXLeft = cardView.getPosition().getBoundingRect().left;
					float cardXRight = cardView.getPosition().getBoundingRect().right;
					// The first card found that spans the bar horizontally and whose top lies
					// above the start card's bottom cuts the bar there; a start card from 600 to
					// 450 covered by a card topped at 500 gets a bar from 600 to 500. If no such
					// card is found, the bar keeps the full card height.
					if (cardXLeft < rect.left && cardXRight > rect.right) {
						float cardYBot = cardView.getPosition().getBoundingRect().top;
						if (startBottomY < cardYBot) {
							rect.bottom = cardYBot;
							return rect;
						}
					}
				}

				newCard = newCard.prevRankCard();
				while (true) {
					cardView = pile.find(newCard);
					if (cardView != null) {
						float cardXLeft = cardView.getPosition().getBoundingRect().left;
						float cardXRight = cardView.getPosition().getBoundingRect().right;
						if (cardXLeft < rect.left && cardXRight > rect.right) {
							float cardYBot = cardView.getPosition().getBoundingRect().top;
							if (startBottomY < cardYBot) {
								rect.bottom = cardYBot;
								return rect;
							}
						}
					}
					if (newCard.getRank() == Card.Rank.ACE) {
						break;
					}
					else {
						newCard = newCard.prevRankCard();
					}
				}
			}
		}
		return rect;
	}

	public int getClockViewTopMargin() {
		// Distance in top-down view pixels from the top of the view to the bottom of the
		// opponent's frame, plus 2dp; with viewHeight 800 and a frame bottom of 650, it is 150
		// plus 2dp.
		return (int) (renderer.viewHeight - hisCards.getFrame().bottom) + dptopx(2);
	}

	public int getClockViewTopMarginWhenRoundEnded() {
		// The same edge measured from the bottom of the view instead.
		return renderer.viewHeight - getClockViewTopMargin();
	}

	public int getStatusLineBottomMargin() {
		// The frame's top is in GL coordinates, so it already is the distance from the bottom of
		// the view.
		return (int) myCards.getFrame().top;
	}

	@Override
	public void onPileCardReceived(Card card) {
		// Only the first unknown card in my hand is replaced; if there is none, the hand is just
		// laid out again.
		renderer.drawLock.lock();
		// неизвестная карта в руке заменяется полученной
		for (CardView cardView : myCards.getCards()) {
			if (cardView.getCard().isUnknown()) {
				cardView.setCard(card);
				break;
			}
		}
		myCards.relayout(true);
		renderer.drawLock.unlock();
		requestRender();
	}

	@Override
	public void onZoomIn(float x, float y) {}

	@Override
	public void onZoomOut(float x, float y) {}

    /**
     * The GL-thread side of the board: onSurfaceCreated builds the layouts, sprites and text
     * views, onSurfaceChanged sets a pixel projection and the frames, and onDrawFrame draws
     * everything under drawLock.
     */
    private class Renderer implements GLSurfaceView.Renderer {

        /** Создатель и кэшировщик спрайтов карт*/
        private CardPainter cardPainter;

        /** Количество оставшихся в стопке картю
         * Отображается над верхней картой стопки */
        public GLTextView cardsLeft;

        /** Надпись на пустом месте сброса */
        private GLTextView discardTextView;

        /** Показывать ли разделительную линию между картами игроков (фаза показа карт) */
        private boolean showLine = false;
        /** показывать ли границу центральных карт */
        private boolean showCenterCardsBorder = true;

        /**
         * The size is stored by onSurfaceChanged after its first layout pass; initialized then
         * lets refresh and the gesture handlers act.
         */
        private int viewWidth;
        private int viewHeight;
        private boolean initialized;

        private GLTextView gameInfoView;

        /**
         * Set by the previous frame when a card was still animating; while it is true, taps and
         * drags are ignored.
         */
        private boolean anyCardAnimating = false;

		/**
		 * Colors of the four 1dp bands of the separator drawn in the show phase, top band first.
		 */
		private final int[] lineColors = {
				android.graphics.Color.rgb(3,74,3),
				android.graphics.Color.rgb(4,104,4),
				android.graphics.Color.rgb(5,119,5),
				android.graphics.Color.rgb(161,224,105)
		};

		public Renderer() {
		}

		/**
         * Отрисовка только разделительной полоски
         * @param gl gl
         * @param rect прямоугольник
         * @param color цвет
         */
        public void drawLine(GL10 gl, RectF rect, int color) {
            // Draws a solid rectangle as two triangles with texturing off, then restores the
            // texture state that the card painter expects. Back faces are culled and front faces
            // wind counter-clockwise, so the rectangle shows only when its top lies above its
            // bottom and its right lies right of its left, or when both are reversed; with only
            // one reversed, both triangles are culled.
            gl.glDisable(GL10.GL_TEXTURE_2D);
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

            float[] polygon =
                    {
                            // top left
                            rect.left, rect.top,
                            // bottom left
                            rect.left, rect.bottom,
                            // top right
                            rect.right, rect.top,
                            // bottom right
                            rect.right, rect.bottom,

                            // top right
                            rect.right, rect.top,
                            // bottom left
                            rect.left, rect.bottom
                    };


            ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(384);
            vertexByteBuffer.order(ByteOrder.nativeOrder());
            // allocates the memory from the byte buffer
            FloatBuffer vertexBuffer = vertexByteBuffer.asFloatBuffer();
            // fill the vertexBuffer with the vertices
            vertexBuffer.put(polygon);

            // Color components are scaled from 0..255 to 0..1; an alpha of 153 gives 0.6.
            float componentColorRed = android.graphics.Color.red(color) / 255f;
            float componentColorGreen = android.graphics.Color.green(color) / 255f;
            float componentColorBlue = android.graphics.Color.blue(color) / 255f;
            float componentColorAlpha = android.graphics.Color.alpha(color) / 255f;

            float colors[] = {componentColorRed, componentColorGreen, componentColorBlue, componentColorAlpha,
                    componentColorRed, componentColorGreen, componentColorBlue, componentColorAlpha,
                    componentColorRed, componentColorGreen, componentColorBlue, componentColorAlpha,
                    componentColorRed, componentColorGreen, componentColorBlue, componentColorAlpha,
                    componentColorRed, componentColorGreen, componentColorBlue, componentColorAlpha,
                    componentColorRed, componentColorGreen, componentColorBlue, componentColorAlpha};

            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(768);
            byteBuffer.order(ByteOrder.nativeOrder());
            FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
            floatBuffer.put(colors);


            vertexBuffer.rewind();
            floatBuffer.rewind();

            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
            gl.glColorPointer(4, GL10.GL_FLOAT, 0, floatBuffer);
            gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 12);

            // TODO какая разница между rewind и clear у буфера?
            vertexBuffer.rewind();
            floatBuffer.rewind();

            gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnable(GL10.GL_TEXTURE_2D);
        }

        private ArrayList<CardView> cards = new ArrayList<CardView>(16);
        /**
         * A fair reentrant lock shared by the GL thread and the board's callbacks; reentrancy lets
         * onNewRound call refresh while it already holds the lock.
         */
        private ReentrantLock drawLock;

        {
            drawLock = new ReentrantLock(true);
        }

        public void onDrawFrame(GL10 gl) {
            // Reset before locking and set again at the end if any card is still moving.
            anyCardAnimating = false;
            drawLock.lock();

			boolean markMelds = true;
			// Preferences are read on every frame, so a change to dontMarkMeld or dontShowArrow
			// shows on the next drawn frame.
			if(PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance()).getBoolean("dontMarkMeld",false))
				markMelds = false;

			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

            if(!showLine)
                gameInfoView.render(gl);

			if (!PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance()).getBoolean("dontShowArrow", false)) {
				for (int i = 0; i < Arrow.values().length; i++) {
					Arrow.values()[i].render(gl);
				}
			}

            // An empty center pile gets a card-sized border and the discard label, except in SHOW,
            // where showCenterCardsBorder is false.
            if (centerCards.getCards().isEmpty() && showCenterCardsBorder) {
                RectF frame = centerCards.getFrame();
                cardsPlaceholder.setFrame(new RectF(frame.centerX() - centerCards.getCardWidth() / 2f, frame.top, frame.centerX() + centerCards.getCardWidth() / 2f, frame.bottom));
                cardsPlaceholder.render(gl);
                discardTextView.render(gl);
            }

            cards.clear();
            // In show mode the opponent's cards are painted in a first batch, then his highlights,
            // then a green fill from the bottom edge up to 4dp above the middle. That fill ends
            // where the SHOW frame of hisCards begins, so it covers only the lower half, and my
            // cards are painted over it afterwards.
            if (showLine) {
				for (CardView card : hisCards.getCards()) {
					cardPainter.addCard(card);
				}
				cardPainter.renderCards(gl);

				if(markMelds) {
					for (RectF r : highlightsHis) {
						drawLine(gl, r, android.graphics.Color.argb(153, 107, 190, 255));
					}
				}

				drawLine(gl, new RectF(0, viewHeight / 2 + dptopx(4), viewWidth, 0), android.graphics.Color.rgb(57, 121, 41));

                RectF r = new RectF();
                r.top = renderer.viewHeight / 2 + dptopx(2);
                r.left = 0;
                r.right = renderer.viewWidth;
                r.bottom = renderer.viewHeight / 2 + dptopx(1);
                // The bands step down 1dp each, covering from 2dp above the middle to 2dp below
                // it.
                for (int i = 0; i < 4; i++) {
                    drawLine(gl, r, lineColors[i]);
                    r.top -= dptopx(1);
                    r.bottom -= dptopx(1);
                }
            } else {
                for (CardView card : hisCards.getCards()) {
                    cards.add(card);
                }
            }

			for (CardView card : myCards.getCards()) {
				cards.add(card);
			}

			if (centerCards.isVisible()) {
				for (CardView card : centerCards.getCards()) {
					cards.add(card);
				}
			}
			if (stockCards.isVisible()) {
				for (int i = 0; i < stockCards.getCards().size(); i++) {
					cards.add(stockCards.getCards().get(i));
				}
			}

			// анимируемые карты переносятся в конец, чтобы рисоваться поверх остальных
			int animatingCount=0,movedToEnd=0;
			// The loop stops before the views already moved to the end, and i steps back after
			// each move, because the next view shifted into slot i. For [A, B*, C*, D], B and C go
			// to the end, giving [A, D, B, C], and the loop ends after checking D.
			for (int i = 0; i < cards.size() - movedToEnd; i++) {
				CardView cardView = cards.get(i);
				if (cardView.isAnimating()) {
					cards.remove(i);
					cards.add(cardView);
					i--;
					movedToEnd++;
					animatingCount++;
				}
			}

			// TODO это нужно еще перепродумать, со всеми этими перемещениями карт
            if (cardBeingDragged != null) {
                cards.remove(cardBeingDragged);
                cards.add(cardBeingDragged);
            }

            for (CardView card : cards) {
                cardPainter.addCard(card);
            }
            cardPainter.renderCards(gl);

            if(!showLine)
                cardsLeft.render(gl);

			// My highlights show in show mode when marking is allowed, and always while a meld
			// choice is open.
			if((showLine && markMelds) || chooseMelds)
			{
                for (RectF r : highlightsMy) {
                    drawLine(gl, r, android.graphics.Color.argb(153, 107, 190, 255));
                }
            }

			// In render-when-dirty mode this request is what keeps animations advancing frame by
			// frame until no card is animating.
			if (animatingCount > 0) {
				anyCardAnimating = true;
				requestRender();
			}

            drawLock.unlock();
        }

        /**
         * Расчитывает положение спрайтов карт и прочих спрайтов в зависимости
         * от размеров поля и текущей фазы
         * @param viewWidth ширина
         * @param viewHeight высота
         */
        private void refreshCardsLayout(int viewWidth, int viewHeight) {

            // Frames depend only on the view size, the left panel width, the status line height
            // and the phase; a phase other than PLAY or SHOW leaves the frames as they are.
            int globalPadding = dptopx(4);
            int lPWidth = UIDimensions.leftPanelWidth;
            float statusLineHeight = UIDimensions.statusLineHeight;

            float availableHeight = (viewHeight - statusLineHeight);

            switch (getState().getPhase()) {

                case PLAY: {

					showLine = false;
					showCenterCardsBorder = true;

                    Log.d("Phase PLAY");
					Log.d("Show line " + showLine);
					// we need to fit cards in vertical space
					float freeSpaceHeight = (availableHeight - CardView.DEFAULT_HEIGHT * 2.9f);
					float doubleMargin = freeSpaceHeight / 4;

					RegularCardsLayout pile = myCards;
					float left = (lPWidth / 3);
					float top = statusLineHeight + myCards.getCardHeight() + doubleMargin;
					float right = (viewWidth - lPWidth / 3);
					float bottom = statusLineHeight + doubleMargin;

					pile.setFrame(new RectF(left, top, right, bottom));

					// все слои поднимаем вверх на место центральных карт, прикуп размещаем на место общих карт
					RectF rect = myCards.getFrame();
					rect.top += centerCards.getCardHeight() + doubleMargin;
					rect.bottom += centerCards.getCardHeight() + doubleMargin;
					centerCards.setFrame(rect);


					// The scale is set first, so getCardHeight already returns the half-size
					// height; the opponent's row sits in the top-right corner, lPWidth wide minus
					// the padding.
					hisCards.setScale(0.5f);
					rect = myCards.getFrame();
			        rect.top = viewHeight - globalPadding;
			        rect.bottom = rect.top - hisCards.getCardHeight();
			        // весь блок с картами противника сдвигаем левее
			        rect.left = viewWidth - lPWidth;
			        rect.right = viewWidth - globalPadding;
					hisCards.setFrame(rect);

					// The center frame starts just right of the left panel, is one stock card wide
					// less the padding, and its top is level with the opponent's row.
					float betweenHisCardsAndCenterCards = (lPWidth + stockCards.getCardWidth());
					left = globalPadding + lPWidth;
					right = betweenHisCardsAndCenterCards;
					top = rect.top;
					bottom = rect.top - stockCards.getCardHeight();
					centerCards.setFrame(new RectF(left, top, right, bottom));

					// The stock frame is lowered by a third of a card and placed a quarter card
					// plus the padding to the right of the center frame.
					RectF stockRect = centerCards.getFrame();
					// сдвигаем прикуп ниже чем центральные карты
					stockRect.top -= centerCards.getCardHeight() / 3f;
					stockRect.bottom =  stockRect.top - stockCards.getCardHeight();
					int between = globalPadding;
					left = (centerCards.getFrame().right + centerCards.getCardWidth()/4f) + between;
					right = left + stockCards.getCardWidth();
					stockRect.left = left;
					stockRect.right = right;
					stockCards.setFrame(stockRect);

					// For a playing device the hand frame reaches down to the bottom padding
					// instead of stopping at the margin above the status line.
					if (getState().imPlaying()) {
						pile = myCards;
						left = (lPWidth / 3);
						top = statusLineHeight + myCards.getCardHeight() + doubleMargin;
						right = (viewWidth - lPWidth / 3);
						bottom = globalPadding;
						pile.setFrame(new RectF(left, top, right, bottom));
					}
					myCards.setFirstCardIsCrib(false);
					hisCards.setFirstCardIsCrib(false);

					RectF localRect = stockCards.getFrame();
					float width = localRect.width();
					localRect.left += width + globalPadding;
					localRect.right += width + globalPadding;

					// The label sits one stock width plus the padding to the right of stockCards,
					// between 8dp and 20dp above that frame's bottom.
					cribLabel.setFrame(new RectF(localRect.left - dptopx(4), localRect.bottom + dptopx(20), localRect.right - dptopx(4), localRect.bottom + dptopx(8)));

					stockCards.setVisible(true);
					centerCards.setVisible(true);

					RectF rectF = stockCards.getFrame();
					RectF res = new RectF(rectF);
					// The count box is the stock frame with its top lowered by two thirds of a
					// card, so it covers the frame's lowest third.
					res.top -= stockCards.getCardHeight() / 3f * 2;
					cardsLeft.setFrame(res);

					// The info box runs from 6dp to 46dp below the bottom of the center frame,
					// between its left edge and the stock's left edge.
					gameInfoView.setFrame(new RectF(centerCards.getFrame().left, centerCards.getFrame().bottom - dptopx(6), stockCards.getFrame().left, centerCards.getFrame().bottom - dptopx(6) - dptopx(40)));

					RectF centerFrame = centerCards.getFrame();
					// An 18dp-high strip across the middle of the center frame, one card wide.
					discardTextView.setFrame(new RectF(centerFrame.centerX() - centerCards.getCardWidth() / 2f, centerFrame.centerY() + dptopx(9), centerFrame.centerX() + centerCards.getCardWidth() / 2f, centerFrame.centerY() - dptopx(9)));

					setArrowsFrames();

                    myCards.relayout();
                    hisCards.relayout();
                    centerCards.relayout();
                    stockCards.relayout();

                    break;
                }
                // Center and stock are hidden and given empty frames. My hand fills the lower half
                // below the status line, and the opponent's hand, at full scale, fills the upper
                // half; both stop lPWidth plus 1dp short of the right edge.
                case SHOW: {
                    Log.d("Phase SHOW");

                    showCenterCardsBorder = false;
					showLine = true;

					Log.d("Show line " + showLine);

                    int cardHeight = CardView.DEFAULT_HEIGHT;

                    stockCards.setFrame(new RectF());
                    centerCards.setFrame(new RectF());
                    stockCards.setVisible(false);
                    centerCards.setVisible(false);
                    myCards.setFrame(
                            new RectF(
                                    lPWidth / 3,
                                    viewHeight / 2 - globalPadding * 2 - statusLineHeight,
                                    viewWidth - lPWidth - dptopx(1),
                                    globalPadding));

                    hisCards.setScale(1);

                    hisCards.setFrame(new RectF(lPWidth / 3, viewHeight - globalPadding, viewWidth - lPWidth - dptopx(1), viewHeight / 2 + globalPadding));

                    hisCards.relayout();
                    myCards.relayout();
                    centerCards.relayout();
                    stockCards.relayout();
                    break;
                }
                default:
                    break;
            }
		}

		private void setArrowsFrames()
		{
			// Splits the spare gap between the center and stock tops: with tops at 600 and 550 and
			// an arrow 30 high, height becomes 10, and the rectangle runs from 590 to 560, exactly
			// one arrow high. If the gap is smaller than the arrow, the rectangle spans the gap.
			float height = Math.max(centerCards.getFrame().top - stockCards.getFrame().top - Arrow.CNArrow.getSprite().getHeight(),0);
			height /= 2;
			RectF rectF = new RectF(stockCards.getFrame().left,centerCards.getFrame().top - height,stockCards.getFrame().right,stockCards.getFrame().top + height);
			Arrow.CNArrow.getSprite().setFrame(rectF);
			Arrow.CSArrow.getSprite().setFrame(rectF);

			// PNArrow runs from 16dp right of and below the stock's top-right corner to 8dp left
			// of and 16dp below the opponent frame's top-left corner; its frame is centered on the
			// midpoint, with the length between the two points.
			PointF point1 = new PointF(stockCards.getFrame().right + dptopx(16),stockCards.getFrame().top - dptopx(16));
			PointF point2 = new PointF(hisCards.getFrame().left - dptopx(8),hisCards.getFrame().top - dptopx(16));

			float length = Math.abs(PointF.length(point2.x - point1.x,point2.y - point1.y));
			float pointX = (point1.x + point2.x) / 2f;
			float pointY = (point1.y + point2.y) / 2f;

			rectF = new RectF(pointX - length/2,pointY - rectF.height()/2,pointX + length/2, pointY + rectF.height()/2);

			// The angle is the asin of the rise from the stock's top to point2 over the arrow
			// length, turned into degrees for glRotatef.
			float angle = (float) Math.asin((point2.y - stockCards.getFrame().top) / length);
			Arrow.PNArrow.setAngle((float) (angle * (180/Math.PI)));

			Arrow.PNArrow.setCenter(pointX,pointY);
			Arrow.PNArrow.getSprite().setFrame(rectF);


			// PSArrow uses the same start but at most 100dp of horizontal run; points 500 px
			// apart, with 100dp equal to 300 px, are cut to 300 px.
			point2.x = Math.min(point2.x,point1.x+dptopx(100));
			length = Math.abs(PointF.length(point2.x - point1.x,point2.y - point1.y));
			pointX = (point1.x + point2.x) / 2f;
			pointY = (point1.y + point2.y) / 2f;
			angle = (float) Math.asin((point2.y - stockCards.getFrame().top) / length);

			rectF = new RectF(pointX - length/2,pointY+ Arrow.PSArrow.getSprite().getHeight()/2,pointX + length/2, pointY - Arrow.PSArrow.getSprite().getHeight()/2);

			Arrow.PSArrow.setCenter(pointX,pointY);
			Arrow.PSArrow.setAngle((float) (angle * (180/Math.PI)));
			Arrow.PSArrow.getSprite().setFrame(rectF);
		}

        /**
         * Вызывает при первоначальном создании и изменении размеров
         * Если экран потушили Surface уничтожается
         * Если вывести приложение на передний план снова вызывается onSurfacedCreated
         * @param width ширина
         * @param height высота
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // An orthographic projection in pixels, with the origin at the bottom-left and y going
            // up, is why touch y is flipped before hit tests.
            gl.glViewport(0, 0, width, height);

            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            gl.glOrthof(
                    0,
                    width,
                    0,
                    height,
                    -1, 1);

            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();

            // Frames are computed from the arguments before the size is stored; refresh then needs
            // initialized and reads the stored size.
            refreshCardsLayout(width, height);
            this.viewWidth = width;
            this.viewHeight = height;

            initialized = true;
            refresh();
            // The text frames are set here in every phase, with the same placement PLAY uses.
            RectF rectF = stockCards.getFrame();
            RectF res = new RectF(rectF);
            res.top -= stockCards.getCardHeight() / 3f * 2;
            cardsLeft.setFrame(res);

            RectF centerFrame = centerCards.getFrame();
            discardTextView.setFrame(new RectF(centerFrame.centerX() - centerCards.getCardWidth() / 2f, centerFrame.centerY() + dptopx(9), centerFrame.centerX() + centerCards.getCardWidth() / 2f, centerFrame.centerY() - dptopx(9)));

            gameInfoView.setFrame(new RectF(centerCards.getFrame().left, centerCards.getFrame().bottom - dptopx(6), stockCards.getFrame().left, centerCards.getFrame().bottom - dptopx(6) - dptopx(40)));

            // The show listener is told from the GL thread, after the highlights are computed.
            if (getState().getPhase() == Phase.SHOW && onCardsShowListener != null) {
                refreshMelds();
                onCardsShowListener.onCardsShow();
            }
            if (onInitializedListener != null) {
				onInitializedListener.onOpenglFinishedInitialization();
            }
        }

		/**
		 * Загружает текстуры и выполняет прочие действия которые можно сделать
		 * сразу после создания
		 * @param gl gl
		 * @param config config
		 */
		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // Each surface creation builds new layouts and text views and drops the previous card
            // views; the refresh in onSurfaceChanged fills them again from the state.
            gl.glClearColor(0.23137f, 0.47843f, 0.1686f, 1);

			gl.glEnable(GL10.GL_TEXTURE_2D);

			// for text hinting support (alpha channel blending)
			gl.glEnable(GL10.GL_BLEND);
			// GL_ONE with GL_ONE_MINUS_SRC_ALPHA is the blend for colors with premultiplied alpha.
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

			gl.glFrontFace(GL10.GL_CCW); // The counter clock-wise direction is where you put your vertices

			// Culling back faces is why drawLine's rectangles must have their top above their
			// bottom.
			gl.glEnable(GL10.GL_CULL_FACE);
			gl.glCullFace(GL10.GL_BACK);

			cardPainter = new CardPainter(gl);

			myCards = new RegularCardsLayout(1f);
			centerCards = new StackedCardsLayout(1f);
            hisCards = new RegularCardsLayout(0.5f);
            stockCards = new StackedCardsLayout(1f);

            gameInfoView = new GLTextView();
            gameInfoView.getTextPaint().setColor(android.graphics.Color.WHITE);

			// Reads the state, and runs before the bold and size settings below are applied to the
			// paint.
			setGameRulesMes();

            gameInfoView.getTextPaint().setFakeBoldText(true);
            gameInfoView.getTextPaint().setTextSize(dptopx(16));

			cardsLeft = new GLTextView();
			cardsLeft.getTextPaint().setColor(android.graphics.Color.WHITE);
			// The state must already be set here, which is why setState has to come before the
			// surface is created.
			cardsLeft.setText(String.valueOf(state.getPile(PileType.STOCK).size()));
			cardsLeft.getTextPaint().setFakeBoldText(true);
			cardsLeft.setAlignment(Layout.Alignment.ALIGN_CENTER);
			cardsLeft.getTextPaint().setTextSize(dptopx(16));

			discardTextView = new GLTextView();
			discardTextView.getTextPaint().setColor(android.graphics.Color.WHITE);
			discardTextView.setText(getContext().getString(R.string.discard));
			discardTextView.setAlignment(Layout.Alignment.ALIGN_CENTER);
			discardTextView.getTextPaint().setTextSize(dptopx(14));

			try {
				// Two border bitmaps come from the card texture's asset folder; if either fails to
				// load, the surface setup stops with a RuntimeException.
				Bitmap bitmap1 = BitmapFactory.decodeStream(getResources().getAssets().open(cardPainter.getTexture().folder + "/border.png"));
				Bitmap bitmap2 = BitmapFactory.decodeStream(getResources().getAssets().open(cardPainter.getTexture().folder + "/border_2.png"));
				cardsPlaceholder = new PlaceholderSprite(gl, bitmap1, bitmap2);
			} catch (Exception ex) {
				throw new RuntimeException("Cannot load " + cardPainter.getTexture().folder + "/border.png", ex);
			}

			cribLabel = new GLTextView();
			cribLabel.getTextPaint().setColor(getResources().getColor(R.color.text_white));
			cribLabel.getTextPaint().setTextSize(dptopx(12));
			cribLabel.setAlignment(Layout.Alignment.ALIGN_CENTER);
			cribLabel.setText(getContext().getString(R.string.CENTER));

			// The arrow sprites are loaded here; until then, render and setVisible skip them.
			for(int i = 0;i < Arrow.values().length;i++)
				Arrow.values()[i].init(gl);
        }


    }

	/**
	 * Four direction arrows whose sprites, angles and centers are enum state, shared by every
	 * board in the process; PSArrow reuses the CS image and PNArrow the CN image, drawn rotated.
	 */
	private static enum Arrow
	{
		CSArrow("CS_arrow.png"),
		PSArrow("CS_arrow.png"),
		CNArrow("CN_arrow.png"),
		PNArrow("CN_arrow.png");

		private PatchSprite sprite;
		private String fileName;
		private float angle = 0;
		private float centerX = 0,centerY = 0;

		Arrow(String fileName)
		{
			this.fileName = fileName;
		}

		public void init(GL10 gl)
		{
			try
			{
				Bitmap bitmap1 = BitmapFactory.decodeStream(BaseApplication.getInstance().getAssets().open(fileName));
				sprite = new PatchSprite(gl,bitmap1,false,false);
				sprite.setVisible(false);
			}
			catch(Exception e)
			{
				throw new RuntimeException("Cannot load " + fileName,e);
			}
		}

		public void render(GL10 gl)
		{
			if(sprite != null)
			{
				// Only the two stock arrows are rotated: translating to the center, rotating by
				// -angle about the negative z axis and translating back turns the sprite
				// counter-clockwise by angle degrees about its center.
				if (this == PNArrow || this == PSArrow) {
                    gl.glPushMatrix();
                    gl.glTranslatef(centerX, centerY, 0);
                    gl.glRotatef(-angle, 0, 0, -1);
                    gl.glTranslatef(-centerX, -centerY, 0);
                }
				sprite.render(gl);
                if(this == PNArrow || this == PSArrow) {
                    gl.glPopMatrix();
                }
			}
		}

		public void setAngle(float angle)
		{
			this.angle = angle;
		}

		public void setCenter(float centerX,float centerY)
		{
			this.centerX = centerX;
			this.centerY = centerY;
		}

		public PatchSprite getSprite()
		{
			return sprite;
		}

		public void setVisible(boolean visible)
		{
			if(sprite != null)
				sprite.setVisible(visible);
		}

		/**
		 * Hides all four arrows; those whose sprite is not loaded yet are skipped.
		 */
		public static void changeVisibleToFalse()
		{
			for(int i = 0;i < values().length;i++)
			{
				Arrow arrow = values()[i];
				if(arrow.getSprite() != null)
					arrow.getSprite().setVisible(false);
			}
		}
	}
}
