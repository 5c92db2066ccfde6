/*
 * Runs a chain of lane-bound enemies that patrol between two turn points, charge the player when
 * the player is in reach on the same lane, strike, react to hits, and die. Each node handles
 * itself and then passes most calls on to next, so calling the head drives the whole list. The
 * update step runs updateState and then animate, and both use the frame counter as a timer. The
 * value posX is the sprite's centre, while left and top are refreshed only at the end of each
 * update and are then read by the collision, attack and hit checks.
 */
import javax.microedition.lcdui.Graphics;

public final class Walker
{
	/**
	 * The following enemy in the chain, or null at the end; the chained calls recurse through it.
	 */
	public Walker next;
	public Stage stage;
	public final int ENGAGE_RANGE = 80;
	public final int SPEED_FACTOR = 2;
	public int posX;
	private int posY;
	private int fixedX;
	/**
	 * The turn point currently being walked toward; STATE_TURN swaps it between rightBound and
	 * leftBound, both of which are offsets from the starting centre.
	 */
	private int targetX;
	private int rightBound, leftBound;
	public boolean visible;
	private int fixedY;
	public int left, top;
	public int lane;
	/**
	 * Tick counter shared by the state timers (alert, prepare, turn, dead) and by the whip and
	 * hurt animation timing in animate, so changing one can shift the others.
	 */
	public int frame;
	private int hits;
	public boolean alive;
	public boolean active;
	private boolean facingLeft;
	private int animFrame;
	/**
	 * savedSprite and savedState hold what to return to after a hurt or alert interruption.
	 */
	public SpriteFrame sprite, savedSprite;
	/**
	 * True while the reach animation is playing back down toward frame 0.
	 */
	private boolean pausing;
	// AI states
	private int state, savedState;
	public final int STATE_WALK    = 0;
	public final int STATE_ALERT   = 1;
	public final int STATE_PREPARE = 2;
	public final int STATE_TURN    = 3;
	public final int STATE_CHARGE  = 4;
	public final int STATE_HURT    = 5;
	public final int STATE_DEAD    = 6;
	
	public Walker(int offsetFromCenter, int rightLength, int leftLength, int lane, Stage stage)
	{
		this.stage = stage;
		sprite = stage.thrownSprite;
		this.lane = lane;
		// posX is the centre, so the offset becomes the left edge once half the frame width is
		// subtracted again in left.
		posX = (offsetFromCenter) + (sprite.frameWidth / 2);
		fixedX = offsetFromCenter << 16;
		// Lane 0 stands 22 pixels above the level's bottom (rows times cell height) and each higher
		// lane adds 64, so lane 2 is 150 above it.
		posY = stage.resources.tileCountY * stage.resources.cellHeight - 22 - (64 * this.lane);
		fixedY = posY << 16;
		left = posX - (sprite.frameWidth / 2);
		top = posY - (sprite.frameHeight / 2);
		rightBound = posX + rightLength;
		leftBound = posX + leftLength;
		targetX = rightBound;
		visible = false;
		reset();
	}
	
	/**
	 * Restores health and behaviour but not position: 5 hits, or 2 on level 6.
	 */
	public void reset()
	{
		facingLeft = true;
		animFrame = 0;
		hits = 5;
		if(stage.levelId == 6) hits = 2;
		active = true;
		state = STATE_WALK;
		alive = true;
		frame = 0;
	}
	
	/**
	 * Despite its name this enters STATE_CHARGE directly and faces whichever side the player's
	 * posX is on; resolveCollision calls it when a walking or turning enemy is bumped.
	 */
	public void beginWalk()
	{
		state = STATE_CHARGE;
		if(posX < stage.posX) facingLeft = false;
		else
		{
			facingLeft = true;
		}
		if(sprite != stage.whipSprite) sprite = stage.whipSprite;
	}
	
	public void render(Graphics g)
	{
		if(visible && active)
		{
			// The draw call takes a top-left corner, so half the frame is subtracted from the
			// centre; orientation 1 is used when facing left.
			sprite.draw(posX - (sprite.frameWidth / 2) - stage.cameraX, posY - (sprite.frameHeight / 2) - stage.cameraY, animFrame, ((facingLeft)?1:0));
			int markerRow = 0;
			// markerRow picks the row of jumpDx and jumpDy used to place the 2x2 marker for the
			// current sprite and animFrame, so each table row needs an entry for every frame of
			// its sprite.
			if(sprite == stage.whipSprite) markerRow = 1;
			if(sprite == stage.reachSprite) markerRow = 2;
			if(sprite == stage.dieSprite) markerRow = 3;
			if(sprite == stage.ladderSprite) markerRow = 4;
			if(sprite == stage.swingSprite) markerRow = 5;
			// The marker is hidden on the third frame of the swing (death) animation.
			if(!(sprite == stage.swingSprite && animFrame == 2))
			{
				stage.resources.graphics.setColor(0xff6051);
				if(facingLeft) stage.resources.graphics.fillRect(posX - stage.cameraX + stage.jumpDx[markerRow][animFrame], posY - (sprite.frameHeight / 2) - stage.cameraY + 7 + stage.jumpDy[markerRow][animFrame], 2, 2);
				else stage.resources.graphics.fillRect(posX - stage.cameraX - stage.jumpDx[markerRow][animFrame] - 2, posY - (sprite.frameHeight / 2) - stage.cameraY + 7 + stage.jumpDy[markerRow][animFrame], 2, 2);
			}
		}
		if(next != null) next.render(g);
	}
	
	public void update()
	{
		if(active)
		{
			updateState();
			animate();
			// Refreshed after movement, so checks made during the next updateState still see this
			// tick's box.
			left = posX - (sprite.frameWidth / 2);
			top = posY - (sprite.frameHeight / 2);
		}
		if(next != null) next.update();
	}
	
	/**
	 * Only the posX argument is read. Example: with left 200, width 32 and facing left, a player x
	 * in [120, 216) qualifies, provided the lane reports nothing blocking in between.
	 */
	public boolean canAttack(int posX, int posY, int width, int height)
	{
		//checks whether the Walker can attack
		if(!alive) return false;
		// The player must be in walking mode, not hanging, not paused, not in the air, and either
		// on the ground or in the hurt pose; the same test gates the prepare, charge and strike
		// logic.
		if(stage.moveMode == 0 && stage.currentSprite != stage.hangSprite && !stage.paused && !stage.airborne && (stage.onGround || stage.currentSprite == stage.hurtSprite))
		{
			if(!(lane == stage.laneIndex)) return false;
			if(posX < left + (sprite.frameWidth / 2) && facingLeft)
			{
				if(posX >= left - ENGAGE_RANGE)
				{
					if(!stage.lanes[lane].isSecondaryBlocking(left, stage.leftEdge + stage.currentSprite.frameWidth, facingLeft)) return true;
				}
			}
			else if(posX > left + (sprite.frameWidth / 2) && !facingLeft)
			{
				if(posX <= left + sprite.frameWidth + ENGAGE_RANGE)
				{
					if(!stage.lanes[lane].isSecondaryBlocking(left + sprite.frameWidth, stage.leftEdge, facingLeft)) return true;
				}
			}
		}
		return false;
	}
	
	public void updateState()
	{
		// The sprite change is deferred so that animFrame resets once at the end, and only when a
		// new sprite is chosen. STATE_HURT has no case; animate ends it.
		SpriteFrame nextSprite = null;
		switch(state)
		{
			case STATE_WALK: //walking
				if(!alive)
				{
					state = STATE_DEAD;
					break;
				}
				if(facingLeft)
				{
					// Walking moves 4 pixels per tick.
					posX -= 4;
					if(canAttack(stage.leftEdge, stage.topEdge, stage.currentSprite.frameWidth, stage.currentSprite.frameHeight))
					{
						state = STATE_CHARGE;
						if(sprite != stage.whipSprite) nextSprite = stage.whipSprite;
						break;
					}
					if(posX <= targetX)
					{
						state = STATE_TURN;
						nextSprite = stage.thrownSprite;
						frame = 0;
						break;
					}
					if(sprite != stage.whipSprite) nextSprite = stage.whipSprite;
				}
				else
				{
					posX += 4;
					// Unlike the left-facing branch there is no break here, so reaching targetX on
					// the same tick overrides the charge with a turn.
					if(canAttack(stage.leftEdge, stage.topEdge, stage.currentSprite.frameWidth, stage.currentSprite.frameHeight))
					{
						state = STATE_CHARGE;
						if(sprite != stage.whipSprite) nextSprite = stage.whipSprite;
					}
					if(posX >= targetX)
					{
						state = STATE_TURN;
						nextSprite = stage.thrownSprite;
						frame = 0;
						break;
					}
					if(sprite != stage.whipSprite) nextSprite = stage.whipSprite;
				}
				break;
			case STATE_ALERT: //alerted
				// After 24 ticks the saved behaviour resumes. If either edge then lies inside the
				// player's box, the enemy is moved out beside the player and turned to face them.
				if(frame >= 24)
				{
					state = savedState;
					sprite = savedSprite;
					frame = 0;
					if(left >= stage.leftEdge && left <= stage.leftEdge + stage.currentSprite.frameWidth)
					{
						posX = stage.leftEdge + stage.currentSprite.frameWidth + (sprite.frameWidth / 2);
						facingLeft = true;
					}
					else if(left + sprite.frameWidth >= stage.leftEdge && left + sprite.frameWidth <= stage.leftEdge + stage.currentSprite.frameWidth)
					{
						posX = stage.leftEdge - (sprite.frameWidth / 2);
						facingLeft = false;
					}
				}
				// The counter is bumped even on the restoring tick, so the resumed state starts at
				// frame 1.
				frame++;
				break;
			case STATE_PREPARE: //preparing for attack
				if(!alive)
				{
					state = STATE_DEAD;
					break;
				}
				if(stage.moveMode == 0 && stage.currentSprite != stage.hangSprite && !stage.paused && !stage.airborne && (stage.onGround || stage.currentSprite == stage.hurtSprite) && !(stage.laneIndex != lane))
				{
					frame++;
					// The attack check happens once, 6 ticks into preparing; the enemy turns if it
					// has passed the player or charges again if more than 2 pixels away.
					if(frame == 6)
					{
						if(facingLeft)
						{
							if(left <= stage.leftEdge)
							{
								facingLeft = false;
								state = STATE_WALK;
								break;
							}
							else if(left > stage.leftEdge + stage.currentSprite.frameWidth + 2)
							{
								state = STATE_CHARGE;
								if(sprite != stage.whipSprite) nextSprite = stage.whipSprite;
								break;
							}
						}
						else
						{
							if(left + sprite.frameWidth >= stage.leftEdge + stage.currentSprite.frameWidth)
							{
								facingLeft = true;
								state = STATE_WALK;
								break;
							}
							else if(left + sprite.frameWidth < stage.leftEdge - 2)
							{
								state = STATE_CHARGE;
								if(sprite != stage.whipSprite) nextSprite = stage.whipSprite;
								break;
							}
						}
						// Still within 2 pixels on the near side, so the enemy strikes with the
						// reach animation.
						nextSprite = stage.reachSprite;
						pausing = false;
						frame = 0;
					}
				}
				else state = STATE_WALK;
				break;
			case STATE_TURN: //turning around when reaching edge
				if(!alive)
				{
					state = STATE_DEAD;
					break;
				}
				frame++;
				// A turn lasts 12 ticks and ends with either a charge or a reversal toward the
				// other turn point.
				if(frame == 12)
				{
					frame = 0;
					if(canAttack(stage.leftEdge, stage.topEdge, stage.currentSprite.frameWidth, stage.currentSprite.frameHeight))
					{
						state = STATE_CHARGE;
						if(sprite != stage.whipSprite) nextSprite = stage.whipSprite;
						break;
					}
					state = STATE_WALK;
					if(facingLeft)
					{
						facingLeft = false;
						targetX = leftBound;
					}
					else
					{
						facingLeft = true;
						targetX = rightBound;
					}
				}
				break;
			case STATE_CHARGE: //charging at the player
				if(!alive)
				{
					state = STATE_DEAD;
					break;
				}
				if(stage.moveMode == 0 && stage.currentSprite != stage.hangSprite && !stage.paused && !stage.airborne && (stage.onGround || stage.currentSprite == stage.hurtSprite) && !(stage.laneIndex != lane))
				{
					if(facingLeft)
					{
						int lastX = posX;
						// Charging moves 8 pixels per tick, or 10 on variant 2. On variant 1 a
						// blocked lane cancels the step and drops the enemy back to walking, but
						// the contact check below still runs.
						posX -= 8;
						if(stage.variant == 2) posX -= 2;
						if(stage.variant == 1 && !stage.lanes[lane].isPassable(posX - (sprite.frameWidth / 2), 0)) { posX = lastX; state = STATE_WALK; }
						
						// left is still last tick's value here. Example: with leftEdge 100 and
						// player width 24, a left of 126 or less stops the charge, and 124 or less
						// also snaps posX so the next left equals 124.
						if(left <= stage.leftEdge + stage.currentSprite.frameWidth + 2)
						{
							if(left <= stage.leftEdge + stage.currentSprite.frameWidth)
							{
								posX = stage.leftEdge + stage.currentSprite.frameWidth + (sprite.frameWidth / 2);
							}
							state = STATE_PREPARE;
							frame = 0;
							nextSprite = stage.thrownSprite;
						}
					}
					else
					{
						int lastX = posX;
						posX += 8;
						if(stage.variant == 2) posX += 2;
						if(stage.variant == 1 && !stage.lanes[lane].isPassable(posX + (sprite.frameWidth / 2), 0)) { posX = lastX; state = STATE_WALK; }
						
						if(left + sprite.frameWidth >= stage.leftEdge - 2)
						{
							if(left + sprite.frameWidth >= stage.leftEdge)
							{
								posX = stage.leftEdge - (sprite.frameWidth / 2);
							}
							state = STATE_PREPARE;
							frame = 0;
							nextSprite = stage.thrownSprite;
						}
					}
				}
				else state = STATE_WALK;
				break;
			case STATE_DEAD: //dying
				frame++;
				// Death lasts 12 ticks, after which the node is skipped by render, update and
				// every chained check.
				if(frame == 12) active = false;
				break;
		}
		if(nextSprite != null)
		{
			sprite = nextSprite;
			animFrame = 0;
		}
	}
	
	/**
	 * Returns the centre x that the other body should be moved to so that it just touches this
	 * enemy, or -1 if no enemy in the chain blocks it. The check also uses stage.prevX, so a body
	 * that crossed the centre within one tick is still caught. Example: with left 300 and
	 * otherWidth 20 on the left side, the result is 290.
	 */
	public int resolveCollision(int otherPosX, int otherWidth, boolean movingRight)
	{
		int lastX = stage.prevX;
		if(alive && active && state != STATE_ALERT && lane == stage.laneIndex)
		{
			if(!movingRight)
			{
				if((otherPosX < left + (sprite.frameWidth / 2) || lastX < left + (sprite.frameWidth / 2)) && otherPosX + otherWidth >= left)
				{
					if(state == STATE_WALK || state == STATE_TURN) beginWalk();
					return left - (otherWidth / 2);
				}
			}
			else
			{
				if((otherPosX > left + (sprite.frameWidth / 2) || lastX > left + (sprite.frameWidth / 2)) && otherPosX <= left + sprite.frameWidth)
				{
					if(state == STATE_WALK || state == STATE_TURN) beginWalk();
					return left + sprite.frameWidth + (otherWidth / 2);
				}
			}
		}
		if(next != null) return next.resolveCollision(otherPosX, otherWidth, movingRight);
		return -1;
	}
	
	/**
	 * type 0 removes one hit. type 1 leaves 2 hits from full health and otherwise kills. type 2
	 * stuns into STATE_ALERT without damage. The hit zone reaches 2 pixels beyond each edge, but
	 * an actionX exactly at the centre matches neither side. The first enemy affected returns
	 * true.
	 */
	public boolean handleAction(int actionX, int type)
	{
		int isInHitRange = 0;
		if(alive && active)
		{
			if(actionX < left + (sprite.frameWidth / 2))
			{
				if(actionX >= left - 2) isInHitRange = 1;
			}
			else if(actionX > left + (sprite.frameWidth / 2))
			{
				if(actionX <= left + sprite.frameWidth + 2) isInHitRange = 1;
			}
			if(isInHitRange != 0)
			{
				if(type == 0 || type == 1)
				{
					if(type == 0) hits--;
					else
					{
						if(hits == 5) hits = 2;
						else hits = 0;
					}
					if(hits != 0)
					{
						// State is saved only when not already interrupted, so recovery returns to
						// the behaviour from before the first interruption.
						if(state != STATE_ALERT && state != STATE_HURT)
						{
							savedState = state;
							savedSprite = sprite;
						}
						sprite = stage.dieSprite;
						frame = 0;
						animFrame = 0;
						state = STATE_HURT;
					}
					else
					{
						alive = false;
						sprite = stage.swingSprite;
						animFrame = 0;
						state = STATE_DEAD;
						frame = 0;
						stage.resources.vibrate(150);
					}
					return true;
				}
				else if(type == 2)
				{
					// An already alerted enemy ignores type 2, and the action passes on down the
					// chain.
					if(state != STATE_ALERT)
					{
						if(state != STATE_HURT)
						{
							savedState = state;
							savedSprite = sprite;
						}
						sprite = stage.ladderSprite;
						frame = 0;
						animFrame = 0;
						state = STATE_ALERT;
						return true;
					}
				}
			}
		}
		if(next != null) return next.handleAction(actionX, type);
		return false;
	}
	
	public void animate()
	{
		// The reach animation plays up to the last column, tests the hazard at the front edge once
		// if the player is still eligible, then plays back to 0 and returns to thrownSprite.
		if(sprite == stage.reachSprite)
		{
			if(!pausing)
			{
				animFrame++;
				if(animFrame == sprite.columns)
				{
					animFrame = sprite.columns - 1;
					pausing = true;
					if(stage.moveMode == 0 && stage.currentSprite != stage.hangSprite && !stage.paused && !stage.airborne && (stage.onGround || stage.currentSprite == stage.hurtSprite) && !(stage.laneIndex != lane))
					{
						if(facingLeft) stage.checkHazard(left); //see if Walker hits player
						else stage.checkHazard(left + sprite.frameWidth);
					}
				}
			}
			else
			{
				animFrame--;
				if(animFrame == -1)
				{
					animFrame = 0;
					pausing = false;
					sprite = stage.thrownSprite;
				}
			}
		}
		if(sprite == stage.swingSprite)
		{
			animFrame++;
			if(animFrame == sprite.columns) animFrame = sprite.columns - 1;
		}
		if(sprite == stage.whipSprite)
		{
			// Walking advances the animation every other tick, charging every tick; this shares
			// frame with the state timers.
			if(frame > 1 || state == STATE_CHARGE)
			{
				animFrame++;
				if(animFrame == sprite.columns) animFrame = 0;
				frame = 0;
			}
			frame++;
		}
		if(sprite == stage.dieSprite)
		{
			// handleAction sets frame to 0, so the saved state and sprite come back on the fourth
			// animate call after the hit.
			if(frame >= 3)
			{
				state = savedState;
				sprite = savedSprite;
				frame = 0;
			}
			frame++;
		}		
	}
	public void updateVisibility(boolean all)
	{

		// The enemy is visible when either its left or right edge falls inside the camera's
		// horizontal span; the vertical position is not checked.
		if(sprite != null && active)
		{
			if((posX - (sprite.frameWidth / 2) >= stage.cameraX && posX - (sprite.frameWidth / 2) <= stage.cameraX + stage.resources.viewWidth)
				|| (posX + (sprite.frameWidth / 2) > stage.cameraX && posX + (sprite.frameWidth / 2) <= stage.cameraX + stage.resources.viewWidth))
			{
				visible = true;
			}
			else visible = false;
		}
		
		// Passing true refreshes only this node.
		if(next != null && !all) next.updateVisibility(false);
	}
	
	public boolean overlaps(int xPos, int xWidth)
	{
		if(active && alive)
		{
			// Tests whether this enemy's centre or left edge falls within [xPos, xPos + xWidth];
			// the first active, living match ends the search.
			if((left + (sprite.frameWidth / 2) >= xPos && left + (sprite.frameWidth / 2) <= xPos + xWidth) || (left >= xPos && left <= xPos + xWidth)) return true;
		}
		if(next != null) return next.overlaps(xPos, xWidth);
		return false;
	}
}
