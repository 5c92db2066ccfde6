import javax.microedition.lcdui.Graphics;

/**
 * Entities form a singly linked list through next. Every pass recurses to the end, so the chain's
 * length sets the stack depth.
 */
public final class Entity
{
   public Entity next;
   public SpriteFrame sprite;
   public int posX;
   public int posY;
   public byte frame;
   public char kind;
   public char widthCells;
   public char heightCells;
   public byte state;
   public int vSpeed;
   public int speed;
   public boolean visible;
   public Stage level;
   public int targetPos;
   public int rangeMax;
   public int rangeMin;
   public int phase;
   public int index;
   public int patrolTarget;
   public boolean hovering;
   public boolean active = false;
   public byte uses;

   /**
    * Construct a single entity and place it in the world.
    * Positions are adjusted based on kind and the entity's floor index.
    */
   public Entity(SpriteFrame sprite, int kind, int posX, int posY, int widthCells, int heightCells, int index, Stage level)
   {
      this.level = level;
      this.kind = (char)kind;
      this.sprite = sprite;
      this.posX = posX;
      this.posY = posY;
      this.widthCells = (char)widthCells;
      this.heightCells = (char)heightCells;
      this.state = 0;
      this.phase = 0;
      this.visible = false;
      this.index = index;
      this.frame = 0;
      switch(kind)
      {
         case 5:
         case 7:
         case 8:
            // Places the entity on floor index, 9 pixels above that floor's line, and ignores the
            // posY argument. Example: levelHeight 320, index 2 and frameHeight 20 give 163.
            this.posY = level.levelHeight - index * 64 - this.sprite.frameHeight - 9;
            break;
         case 6:
            this.uses = 4;
            this.posY -= 7;
            break;
         case 10:
         case 22:
            this.active = true;
            break;
         case 1:
         case 2:
            // Stairs span a full 64-pixel floor, so their top sits one floor above the line of
            // floor index.
            this.posY = level.levelHeight - index * 64 - 64;
            break;
         case 4:
            this.posY = level.levelHeight - index * 64 - this.sprite.frameHeight - 9;
            this.active = true;
            break;
      }
      this.hovering = false;
   }

   /**
    * Sets the `visible` flag from the horizontal camera window.
    * Inactive pickups of kind 4 and 22 are always hidden.
    */
   public void updateVisible()
   {
      if(this.sprite != null)
      {
         int x1 = this.posX;
         int x2 = this.posX + this.sprite.frameWidth;
         // Visible when either the left or the right edge lies within cameraX..cameraX +
         // screenWidth.
         if((x1 >= this.level.cameraX && x1 < this.level.cameraX + this.level.resources.screenWidth) || (x2 > this.level.cameraX && x2 <= this.level.cameraX + this.level.resources.screenWidth))
            this.visible = true;
         else
            this.visible = false;
      }
      if((this.kind == 4 || this.kind == 22) && !this.active)
         this.visible = false;
      if(this.next != null)
         this.next.updateVisible();
   }

   /**
    * Visibility update that leaves entities using the level's liftSprite untouched.
    * The rest of the chain is updated through `updateVisible`.
    */
   public void refreshVisible()
   {
      // sprite must be non-null here unless it is the level's liftSprite. Only this entity skips
      // the liftSprite check and the kind 4 and 22 hiding; the rest of the chain goes through
      // updateVisible.
      if(this.sprite != this.level.liftSprite)
      {
         int x1 = this.posX;
         int x2 = this.posX + this.sprite.frameWidth;
         if((x1 >= this.level.cameraX && x1 < this.level.cameraX + this.level.resources.screenWidth) || (x2 > this.level.cameraX && x2 <= this.level.cameraX + this.level.resources.screenWidth))
            this.visible = true;
         else
            this.visible = false;
      }
      if(this.next != null)
         this.next.updateVisible();
   }

   /**
    * Main entity paint routine.
    * `behindPlayer` selects the pass that only draws entities of kind 1 and 2.
    */
   public void paint(Graphics g, boolean behindPlayer)
   {
      if(this.kind == 'd')
      {
         // Projectiles ignore visible. The transform follows the sign of speed: 0 for positive
         // speed, 1 for zero or negative.
         if(this.sprite != null)
            if(this.speed > 0)
               this.sprite.draw(this.posX - this.level.cameraX, this.posY - this.level.cameraY, this.frame, 0);
            else
               this.sprite.draw(this.posX - this.level.cameraX, this.posY - this.level.cameraY, this.frame, 1);
      }
      else if(this.visible)
         if(behindPlayer)
         {
            if(this.kind == 2)
               this.sprite.draw(this.posX - this.level.cameraX, this.posY - this.level.cameraY, this.frame, 1);
            else if(this.kind == 1)
               this.sprite.draw(this.posX - this.level.cameraX, this.posY - this.level.cameraY, this.frame, 0);
         }
         else
         {
            if(this.sprite != null && this.kind != 1 && this.kind != 2)
               this.sprite.draw(this.posX - this.level.cameraX, this.posY - this.level.cameraY, this.frame, 0);
            // A station with uses left gets the stationLight overlay, 2 pixels in from its corner.
            if(this.kind == 6 && this.uses != 0)
               this.level.stationLight.draw(this.posX - this.level.cameraX + 2, this.posY - this.level.cameraY + 2, 0, 0);
         }
      if(this.next != null)
         this.next.paint(g, behindPlayer);
   }

   /**
    * Paints the moving platforms (kinds 12-17): an end cap on each side
    * (the right one flipped) with 5-pixel middle segments between them.
    */
   public void paintEffects(Graphics g)
   {
      // Caps and segments are 5 pixels apart, giving spans of 20, 35 and 50 pixels. checkHit and
      // canGrab use the same widths, so they must change together.
      if(this.kind == 12 || this.kind == 15)
      {
         this.level.hudRight.draw(this.posX - this.level.cameraX, this.posY - this.level.cameraY, 0, 0);
         this.level.hudLeft.draw(this.posX - this.level.cameraX + 5, this.posY - this.level.cameraY, 0, 0);
         this.level.hudLeft.draw(this.posX - this.level.cameraX + 10, this.posY - this.level.cameraY, 0, 0);
         this.level.hudRight.draw(this.posX - this.level.cameraX + 15, this.posY - this.level.cameraY, 0, 1);
      }
      if(this.kind == 13 || this.kind == 16)
      {
         this.level.hudRight.draw(this.posX - this.level.cameraX, this.posY - this.level.cameraY, 0, 0);
         this.level.hudLeft.draw(this.posX - this.level.cameraX + 5, this.posY - this.level.cameraY, 0, 0);
         this.level.hudLeft.draw(this.posX - this.level.cameraX + 10, this.posY - this.level.cameraY, 0, 0);
         this.level.hudLeft.draw(this.posX - this.level.cameraX + 15, this.posY - this.level.cameraY, 0, 0);
         this.level.hudLeft.draw(this.posX - this.level.cameraX + 20, this.posY - this.level.cameraY, 0, 0);
         this.level.hudLeft.draw(this.posX - this.level.cameraX + 25, this.posY - this.level.cameraY, 0, 0);
         this.level.hudRight.draw(this.posX - this.level.cameraX + 30, this.posY - this.level.cameraY, 0, 1);
      }
      if(this.kind == 14 || this.kind == 17)
      {
         this.level.hudRight.draw(this.posX - this.level.cameraX, this.posY - this.level.cameraY, 0, 0);
         this.level.hudLeft.draw(this.posX - this.level.cameraX + 5, this.posY - this.level.cameraY, 0, 0);
         this.level.hudLeft.draw(this.posX - this.level.cameraX + 10, this.posY - this.level.cameraY, 0, 0);
         this.level.hudLeft.draw(this.posX - this.level.cameraX + 15, this.posY - this.level.cameraY, 0, 0);
         this.level.hudLeft.draw(this.posX - this.level.cameraX + 20, this.posY - this.level.cameraY, 0, 0);
         this.level.hudLeft.draw(this.posX - this.level.cameraX + 25, this.posY - this.level.cameraY, 0, 0);
         this.level.hudLeft.draw(this.posX - this.level.cameraX + 30, this.posY - this.level.cameraY, 0, 0);
         this.level.hudLeft.draw(this.posX - this.level.cameraX + 35, this.posY - this.level.cameraY, 0, 0);
         this.level.hudLeft.draw(this.posX - this.level.cameraX + 40, this.posY - this.level.cameraY, 0, 0);
         this.level.hudRight.draw(this.posX - this.level.cameraX + 45, this.posY - this.level.cameraY, 0, 1);
      }
      if(this.next != null)
         this.next.paintEffects(g);
   }

   /**
    * Draws this entity if it is visible and uses the level's liftSprite,
    * then paints the rest of the chain with the normal pass.
    */
   public void paintTarget(Graphics g)
   {
      // Only this entity is tested against liftSprite; the rest of the chain gets the normal front
      // pass.
      if(this.visible && this.sprite == this.level.liftSprite)
         this.sprite.draw(this.posX - this.level.cameraX, this.posY - this.level.cameraY, 0, 0);
      if(this.next != null)
         this.next.paint(g, false);
   }

   /**
    * Checks the player span `x`..`x + width` against pickups, walls (kind 3)
    * and triggers (kind 10). Returns the X the player is pushed back to by a
    * wall, or -1.
    */
   public int interact(int x, int width, boolean facingLeft)
   {
      // Kind 4 refills ammo; kind 22 (level 9 only) counts down the level's remaining pickups
      if((this.kind == 4 || this.kind == 22 && this.level.levelId == 9) && this.active)
      {
         // Both bounds are strict, so an edge lying exactly on posX or on the far side does not
         // count.
         if((x < this.posX + this.sprite.frameWidth && x > this.posX) || (x + width > this.posX && x + width < this.posX + this.sprite.frameWidth))
         {
            this.active = false;
            this.visible = false;
            if(this.kind == 4)
               this.level.ammo = 6;
            else
            {
               this.level.timerLimit--;
               if(this.level.timerLimit == 0)
               {
                  this.level.state = 2;
                  this.level.stateTimer = 0;
               }
            }
         }
      }

      if(this.kind == 3)
      {
         // Wall: the side tested depends on the direction of movement
         if(facingLeft)
         {
            // level.posX is the player's centre. The first test catches a left edge that crossed
            // the wall's right face (posX + 6) since the previous tick, so a fast move cannot pass
            // through the 6-pixel wall.
            if((this.level.prevX - width / 2 >= this.posX + 6 && this.level.posX - width / 2 <= this.posX + 6) || (x <= this.posX + 6 && x > this.posX))
               return this.posX + 6 + width / 2;
         }
         else if((this.level.prevX + width / 2 <= this.posX && this.level.posX + width / 2 >= this.posX) || (x + width >= this.posX && x + width < this.posX + 6))
            return this.posX - width / 2;
      }
      else if(this.kind == 10)
      {
         if(this.active)
         {
            boolean colliding = false;
            // The player's centre minus 10, or plus 10, must lie strictly inside the 6-pixel
            // trigger.
            if(this.level.posX - 10 < this.posX + 6 && this.level.posX - 10 > this.posX)
               colliding = true;
            else if(this.level.posX + 10 > this.posX && this.level.posX + 10 < this.posX + 6)
               colliding = true;
            if(colliding)
            {
               // Cleared before the spawn bounds test, so the trigger fires once even when no
               // projectile is spawned.
               this.active = false;
               int spawnX = 0;
               // spawn just outside the screen edge the player is facing
               if(this.level.facingLeft)
                  spawnX = this.level.cameraX + this.level.resources.screenWidth + 5;
               else
                  spawnX = this.level.cameraX - 17;
               // Keeps the spawn at least 16 pixels from the left edge and clear of the last tile
               // plus the 17-pixel offset. With tileCountX 40 the upper bound is 607.
               if(spawnX > 16 && spawnX < this.level.resources.tileCountX * 16 - 16 - 17)
                  this.level.lanes[this.index].addProjectile(spawnX, -20, 20, true, true, this.level);
            }
         }
      }
      if(this.next != null)
         return this.next.interact(x, width, facingLeft);
      else
         return -1;
   }

   /**
    * Dispatches a player action to the entity chain.
    * Returns the kind of the entity that handled it, 100 when the player is
    * near a stair but not yet on it, or -1.
    */
   public int handleInput(int action, int posX, int posY, int fix, boolean facingLeft, boolean abort)
   {
      // The first entity that returns ends the walk, so later entities never see the action.
      switch(this.kind)
      {
         case 0:
            // Lift: action 1 moves it up one floor, action 2 moves it back down
            if(abort)
               break;
            if(action == 1)
            {
               // Only a lift at the lower stop (phase 0) can go up. A projectile in the current
               // lane over the lift, or a player outside posX..posX + frameWidth - fix, blocks the
               // trip.
               if(this.phase == 1 || this.level.lanes[this.level.laneIndex].projectileHit(this.posX, this.sprite.frameWidth) || posX < this.posX || posX > this.posX + this.sprite.frameWidth - fix)
                  break;
               // onGround stays false until tick reports arrival.
               this.level.onGround = false;
               this.state = 1;
               // A lift trip spans two 64-pixel floors. That is why the lane index moves by 2, and
               // lanes[index + 2] must exist for this lift.
               this.targetPos = this.posY - 128;
               this.vSpeed = -4;
               this.phase = 1;
               // link the lane two floors up back to this lift
               this.level.lanes[this.index + 2].linked = true;
               this.level.lanes[this.index + 2].linkedIndex = this.index;
               return this.kind;
            }
            if(action == 2)
            {
               // Down is allowed only from the upper stop (phase 1); the same blocking rules
               // apply.
               if(this.phase == 0 || this.level.lanes[this.level.laneIndex].projectileHit(this.posX, this.sprite.frameWidth) || posX < this.posX || posX > this.posX + this.sprite.frameWidth - fix)
                  break;
               this.level.onGround = false;
               this.state = 1;
               this.targetPos = this.posY + 128;
               this.vSpeed = 4;
               this.phase = 0;
               return this.kind;
            }
            break;

         case 2:
            // Stair entered from the left going up, or from the right going down
            if(facingLeft)
               break;
            if(action == 2)
            {
               // The player must cross edgeX during this tick (prevX before it, posX at or past
               // it) to be snapped onto the stair. Within 16 pixels short of it, 100 is returned.
               int edgeX = this.posX + 12;
               if(this.level.posY < this.posY && !this.level.facingLeft)
               {
                  if(this.level.prevX <= edgeX && this.level.posX >= edgeX)
                  {
                     this.level.moveMode = 2;
                     this.level.posX = edgeX;
                     this.level.yOffset = 0;
                     this.level.landingY = this.level.posY;
                     // jumpTargetY is one floor (64 pixels) lower, and the 4-pixel nudge starts
                     // the descent.
                     this.level.jumpTargetY = this.level.posY + 64;
                     this.level.posY += 4;
                     return this.kind;
                  }
                  if(this.level.posX <= edgeX && this.level.posX >= edgeX - 16)
                     return 100;
               }
               break;
            }
            if(action == 1)
            {
               int edgeX = this.posX + 68;
               if(this.level.posY > this.posY && this.level.facingLeft && this.level.prevX >= edgeX && this.level.posX <= edgeX)
               {
                  this.level.moveMode = 2;
                  this.level.posX = edgeX;
                  this.level.yOffset = 0;
                  // Climbing: landingY is one floor up, and the nudge starts the ascent.
                  this.level.landingY = this.level.posY - 64;
                  this.level.jumpTargetY = this.level.posY;
                  this.level.posY -= 4;
                  return this.kind;
               }
               if(this.level.posY > this.posY && this.level.facingLeft && this.level.posX >= edgeX && this.level.posX <= edgeX + 16)
                  return 100;
            }
            break;

         case 1:
            // Stair entered from the right going up, or from the left going down
            if(facingLeft)
               break;
            if(action == 2)
            {
               if(this.level.posY < this.posY && this.level.facingLeft)
               {
                  // Mirror of kind 2: down from the right at posX + 51, up from the left at posX -
                  // 5, both with yOffset 2.
                  int edgeX = this.posX + 51;
                  if(this.level.prevX >= edgeX && this.level.posX <= edgeX)
                  {
                     this.level.moveMode = 1;
                     this.level.posX = edgeX;
                     this.level.yOffset = 2;
                     this.level.landingY = this.level.posY;
                     this.level.jumpTargetY = this.level.posY + 64;
                     this.level.posY += 4;
                     return this.kind;
                  }
                  if(this.level.posX >= edgeX && this.level.posX <= edgeX + 16)
                     return 100;
               }
               break;
            }
            if(action == 1)
            {
               int edgeX = this.posX - 5;
               if(this.level.posY > this.posY && !this.level.facingLeft)
               {
                  if(this.level.prevX <= edgeX && this.level.posX >= edgeX)
                  {
                     this.level.moveMode = 1;
                     this.level.posX = edgeX;
                     this.level.yOffset = 2;
                     this.level.landingY = this.level.posY - 64;
                     this.level.jumpTargetY = this.level.posY;
                     this.level.posY -= 4;
                     return this.kind;
                  }
                  if(this.level.posX <= edgeX && this.level.posX >= edgeX - 16)
                     return 100;
               }
            }
            break;

         case 5:
            if(abort || facingLeft || action != 32)
               break;
            // While paused only the entity that started the pause responds
            if(this.level.paused)
            {
               // The switch that paused the game is found by the position stored in tick (switchX,
               // switchY), so only a switch at that exact spot can end the pause.
               if(this.posX == this.level.switchX && this.posY == this.level.switchY)
               {
                  this.state = 2;
                  return this.kind;
               }
               break;
            }
            // Either the player's left edge or right edge (posX + fix) must lie inside the switch,
            // with 3 pixels of slack at each side.
            if((posX >= this.posX && posX <= this.posX + this.sprite.frameWidth - 3) || (posX + fix >= this.posX + 3 && posX + fix <= this.posX + this.sprite.frameWidth))
            {
               this.state = 2;
               return this.kind;
            }
            break;

         case 6:
            // Health refill: every 6th press restores one health point, up to 8
            if(abort || facingLeft || this.uses == 0 || action != 1)
               break;
            // Accepts posX from this.posX - fix to this.posX + frameWidth; the fix terms on the
            // right side cancel out.
            if(posX < this.posX - fix || posX + fix > this.posX + this.sprite.frameWidth + fix)
               break;
            // level.cycle belongs to the level, so presses at any station count toward the same 6.
            // With 4 uses, a station gives at most 4 health points.
            if(this.level.currentSprite == this.level.hurtSprite && this.level.health != 8)
            {
               this.level.cycle++;
               if(this.level.cycle == 6)
               {
                  this.level.cycle = 0;
                  this.level.health++;
                  this.uses--;
               }
            }
            // Returns its kind even when nothing was restored, so the action never reaches later
            // entities.
            return this.kind;
      }
      if(this.next != null)
         return this.next.handleInput(action, posX, posY, fix, facingLeft, abort);
      else
         return -1;
   }

   /**
    * Per-tick update for lifts, switches, projectiles and moving platforms.
    */
   public void tick()
   {
      switch(this.kind)
      {
         case 0:
            // Lift: move together with the player until the target floor is reached
            if(this.state == 1)
            {
               this.posY += vSpeed;
               level.prevY = level.posY;
               level.posY += vSpeed;
               // Keeps the fixed-point copy (16 fractional bits) in step with the moved pixel
               // position.
               level.fixedY = level.posY << 16;
               // The arrival test is an exact match, so the 128-pixel trip must be a multiple of
               // vSpeed. With vSpeed 4 or -4 the lift arrives after 32 ticks.
               if(this.posY == this.targetPos)
               {
                  this.level.onGround = true;
                  this.state = 0;
                  // phase was flipped when the move started, so 1 here means the lift went up.
                  if(this.phase == 1)
                     this.level.laneIndex += 2;
                  else
                  {
                     this.level.laneIndex -= 2;
                     this.level.lanes[this.index + 2].linked = false;
                     this.level.lanes[this.index + 2].linkedIndex = -1;
                  }
               }
            }
            break;

         case 5:
            // state 2 is set by handleInput when the switch action is accepted.
            if(this.state == 2)
            {
               this.frame++;
               // The toggle happens on the fourth tick after the press, when frame passes 3.
               if(this.frame > 3)
               {
                  // toggles the pause state and swaps the player's sprite
                  if(!this.level.paused)
                  {
                     this.level.paused = true;
                     this.level.currentSprite = this.level.idleSprite;
                     this.level.animIndex = 0;
                     this.level.attacking = false;
                     // Records which switch paused the game; handleInput matches on this position.
                     this.level.switchX = this.posX;
                     this.level.switchY = this.posY;
                  }
                  else if(this.level.paused)
                  {
                     this.level.paused = false;
                     this.level.currentSprite = this.level.pickSprite;
                     this.level.animIndex = 0;
                     this.level.attacking = false;
                  }
                  this.frame = 0;
                  this.state = 0;
               }
            }
            break;

         case 'd':
            // Projectile: fly along X until it leaves the level or hits something
            this.posX += speed;
            if(this.posX < 0)
               this.active = false;
            if(this.posX > this.level.levelWidth - 16)
               this.active = false;
            // The first hit in the lane stops the projectile. A projectile already out of bounds
            // is still tested in this tick. It stays in the chain; only active is cleared.
            if(this.level.lanes[this.index].findTarget(this.posX, this.posY, this.sprite.frameWidth, this.sprite.frameHeight, false, false, false) != -1)
            {
               this.active = false;
               break;
            }
            if(this.level.lanes[this.index].projectileContains(this.posX, 1))
               this.active = false;
            break;

         case 12:
         case 13:
         case 14:
            // Horizontal platforms: patrol between the range limits, carrying the player
            if(!this.level.airborne)
               this.hovering = false;
            int cap = (this.kind == 13) ? 35 : 20;
            if(this.kind == 14)
               cap = 50;
            this.posX += speed;
            if(this.hovering)
            {
               this.level.posX += speed;
               this.level.fixedX = this.level.posX << 16;
            }
            // The turn points are crossed over. Moving in the positive direction, the platform
            // turns once past patrolTarget, which starts at rangeMin; coming back it turns once
            // below rangeMax. Example: posX 100 with setRange(-40, 40, 3) gives rangeMax 60,
            // rangeMin 140 and speed 4, so the platform swings between 60 and 140.
            if(speed > 0)
            {
               if(this.posX > patrolTarget)
               {
                  patrolTarget = rangeMax;
                  speed = -speed;
               }
            }
            else if(this.posX < patrolTarget)
            {
               patrolTarget = rangeMin;
               speed = -speed;
            }
            break;

         case 15:
         case 16:
         case 17:
            // Vertical platforms: same patrol along Y
            if(!this.level.airborne)
               this.hovering = false;
            this.posY += vSpeed;
            if(this.hovering)
            {
               this.level.posY += vSpeed;
               this.level.fixedY = this.level.posY << 16;
            }
            // Same crossing as the horizontal case. Moving down, the bottom edge (posY plus
            // hudRight's frame height) is compared; moving up, the top edge is.
            if(vSpeed > 0)
            {
               if(this.posY + this.level.hudRight.frameHeight > this.targetPos)
               {
                  this.targetPos = rangeMax;
                  vSpeed = -vSpeed;
               }
            }
            else if(this.posY < this.targetPos)
            {
               this.targetPos = rangeMin;
               vSpeed = -vSpeed;
            }
            break;
      }

      if(this.next != null)
         this.next.tick();
   }

   /**
    * Sets the patrol limits relative to the current position and the speed
    * (two thirds of twice `hspeed`). Kinds 15-17 patrol along Y, others along X.
    */
   public void setRange(int rangeMax, int rangeMin, int hspeed)
   {
      if(this.kind == 15 || this.kind == 16 || this.kind == 17)
      {
         this.rangeMax = this.posY + rangeMax;
         this.rangeMin = this.posY + rangeMin;
         this.targetPos = this.rangeMin;
         this.vSpeed = hspeed * 2;
         this.vSpeed -= this.vSpeed / 3;
      }
      else
      {
         this.rangeMax = this.posX + rangeMax;
         this.rangeMin = this.posX + rangeMin;
         this.patrolTarget = this.rangeMin;
         // Integer math: hspeed 3 gives 6 - 2 = 4, hspeed 1 gives 2 - 0 = 2, and hspeed -3 gives
         // -6 + 2 = -4.
         this.speed = hspeed * 2;
         this.speed -= this.speed / 3;
      }
   }

   /**
    * Tests whether the given box lands on a platform of the chain.
    * Marks the platform as carrying the player and returns its landing Y, or -1.
    */
   public int checkHit(int left, int top, int width, int height, int verticalOffset)
   {
      int threshold = 20;
      if(this.kind == 13 || this.kind == 16)
         threshold = 35;
      if(this.kind == 14 || this.kind == 17)
         threshold = 50;
      // No kind is tested, so every entity reached in this chain is treated as a platform. A hit
      // stops the walk, so only the first matching platform is marked. The landing band is the 11
      // pixels below the platform top.
      if(left + 3 >= this.posX && left - 1 <= this.posX + threshold)
         if((verticalOffset + height <= this.posY + 11 && top + height >= this.posY) || (top + height >= this.posY && top + height <= this.posY + 11))
         {
            this.hovering = true;
            // The player stands 4 pixels below the platform's top edge.
            return this.posY + 4;
         }
         else
            this.hovering = false;
      if(this.next != null)
         return this.next.checkHit(left, top, width, height, verticalOffset);
      else
         return -1;
   }

   /**
    * Checks whether the player is still over the platform carrying them;
    * clears `hovering` when they have left it.
    */
   public boolean canGrab(int x, int y)
   {
      if(this.hovering)
      {
         int range = 20;
         if(this.kind == 13 || this.kind == 16)
            range = 35;
         if(this.kind == 14 || this.kind == 17)
            range = 50;
         // Same widths and slack as checkHit; leaving the span clears hovering. When no platform
         // carries the player, the end of the chain reports true.
         if(x + 3 >= this.posX && x - 1 <= this.posX + range)
            return true;
         else
         {
            this.hovering = false;
            return false;
         }
      }
      if(this.next != null)
         return this.next.canGrab(x, y);
      else
         return true;
   }

   /**
    * Tests `x` against the spans of kind 11 entities.
    * On level 7 a span blocks; on other levels the inside of a span is the open area.
    */
   public boolean blocksAt(int x, int y)
   {
      if(this.kind == 11)
         if(this.level.levelId == 7)
         {
            // Example: posX 32 with widthCells 4 blocks 29..99 on level 7. On other levels, 35..93
            // is open.
            if(x >= this.posX - 3 && x <= this.posX + 3 + this.widthCells * 16)
               return true;
         }
         else
         {
            if(x >= this.posX + 3 && x <= this.posX - 3 + this.widthCells * 16)
               return false;
         }
      // When no span matched, level 7 reports open and other levels report blocked.
      if(this.next != null)
         return this.next.blocksAt(x, y);
      else if(this.level.levelId == 7)
         return false;
      else
         return true;
   }

   /**
    * Checks whether a wall (kind 3) lies strictly between `fromX` and `toX`.
    * With `range` set the bounds are taken in reverse order.
    */
   public boolean containsX(int fromX, int toX, boolean range)
   {
      if(this.kind == 3)
         if(range)
         {
            // The wall's centre (posX + 3) must lie strictly between the bounds. With range set,
            // toX is the smaller bound.
            if(this.posX + 3 < fromX && this.posX + 3 > toX)
               return true;
         }
         else if(this.posX + 3 > fromX && this.posX + 3 < toX)
            return true;
      if(this.next != null)
         return this.next.containsX(fromX, toX, range);
      else
         return false;
   }
}
