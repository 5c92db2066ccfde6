/**
 * Models one horizontal lane of a level at height worldY, holding four chains of game objects:
 * primary entities, secondary entities, overlays and walking projectiles. A loader sets the
 * counts, calls allocate(), then appends with the add methods. Each frame, checkVisibility decides
 * onScreen, which render, update and drawing honour, while tick advances projectiles, primaries
 * and the level-6 respawn timers. Hit tests reach neighbouring lanes through level.lanes, both the
 * linked lane and the one before this lane.
 */
public final class Sprite {

    public Stage level;
    /**
     * This lane's position in level.lanes; hitTestPrimary uses linkIndex - 1 to reach the lane
     * before it.
     */
    public int linkIndex;
    /**
     * Top edge in world pixels; checkVisibility treats the lane as 64 pixels tall from here.
     */
    public int worldY;
    /**
     * Each of these arrays is sized by its count, but only slot 0 is used, as the head of a chain
     * linked through next.
     */
    public Entity[] primaryFrames;
    public int primaryCount;
    public Entity[] secondaryFrames;
    public int secondaryCount;
    public Walker[] projectiles;
    public int projectileCount;
    public Entity[] overlays;
    public int overlayCount;
    /**
     * When set, linkedIndex picks another lane in level.lanes whose primaries this lane draws and
     * steps; it stays -1 until linked.
     */
    public boolean linked;
    public int linkedIndex;
    public int lastX;
    /**
     * Per-tick counters used only on level 6 to respawn its first two projectiles.
     */
    public int idleTimer;
    public int spawnTimer;
    public boolean onScreen;

    public Sprite(Stage stage, int linkIndex, int worldY) {
        this.level = stage;
        this.linkIndex = linkIndex;
        this.worldY = worldY;
        primaryCount = 0;
        secondaryCount = 0;
        projectileCount = 0;
        overlayCount = 0;
        linked = false;
        linkedIndex = -1;
        lastX = -1;
        idleTimer = 0;
        spawnTimer = 0;
    }

    /**
     * Must run after the counts are set and before any add call, since the add methods read slot 0
     * and a count of zero leaves an empty array.
     */
    public void allocate() {
        primaryFrames = new Entity[primaryCount];
        secondaryFrames = new Entity[secondaryCount];
        projectiles = new Walker[projectileCount];
        overlays = new Entity[overlayCount];
    }

    /**
     * Picks the frame by id, falling back to the stage lift sprite for ids not listed, then walks
     * to the tail of the chain so entities keep their insertion order.
     */
    public void addPrimaryFrame(int id, int x, int y, Stage stage) {
        SpriteFrame spriteFrame = stage.liftSprite;
        if (id == 1) {
            spriteFrame = stage.stairSprite;
        } else if (id == 2) {
            spriteFrame = stage.stairSprite;
        } else if (id == 5) {
            spriteFrame = stage.switchSprite;
        } else if (id == 6) {
            spriteFrame = stage.stationSprite;
        } else if (id == 7) {
            // Ids 7 and 8 load their sheet again on every call and store it on the stage.
            stage.projectileFrame = stage.resources.getSprite(56);
            spriteFrame = stage.projectileFrame;
        } else if (id == 8) {
            stage.explosionFrame = stage.resources.getSprite(54);
            spriteFrame = stage.explosionFrame;
        }

        Entity entity = new Entity(spriteFrame, id, x, y, 0, 0, linkIndex, stage);
        Entity entity2 = primaryFrames[0];
        if (entity2 != null) {
            Entity nextFrame;
            for (nextFrame = entity2; nextFrame.next != null; nextFrame = nextFrame.next) {
            }
            nextFrame.next = entity;
        } else {
            primaryFrames[0] = entity;
        }
    }

    public void updatePrimary(boolean keyCheck) {
        if (primaryCount != 0) {
            primaryFrames[0].paint(level.resources.graphics, keyCheck);
        }
        // A linked lane that is off screen does not paint through its own update, so this lane
        // paints its targets instead.
        if (linked && !level.lanes[linkedIndex].onScreen) {
            level.lanes[linkedIndex].drawPrimary();
        }
    }

    public void drawOverlays() {
        if (overlayCount != 0) {
            overlays[0].paint(level.resources.graphics, false);
        }
    }

    public void render() {
        // Off-screen lanes skip all refreshing, including the linked lane's step.
        if (!onScreen) {
            return;
        }
        if (overlayCount != 0) {
            overlays[0].refreshVisible();
        }
        if (primaryCount != 0) {
            primaryFrames[0].refreshVisible();
        }
        if (projectileCount != 0) {
            projectiles[0].updateVisibility(false);
        }
        if (linked) {
            level.lanes[linkedIndex].stepPrimary();
        }
    }

    public void stepPrimary() {
        if (primaryCount != 0) {
            primaryFrames[0].tick();
        }
    }

    public void addSecondaryFrame(int id, int x, int y, int groupId, int typeId, Stage stage) {
        Entity entity = new Entity(null, id, x, y, groupId, typeId, linkIndex, stage);
        Entity entity2 = secondaryFrames[0];
        if (entity2 != null) {
            Entity nextFrame;
            for (nextFrame = entity2; nextFrame.next != null; nextFrame = nextFrame.next) {
            }
            nextFrame.next = entity;
        } else {
            secondaryFrames[0] = entity;
        }
    }

    public void addOverlay(int id, int x, int y, Stage stage) {
        SpriteFrame spriteFrame = null;
        if (id == 4) {
            // Bullet and impact sheets are cached on the stage, so each loads once however many
            // overlays use it.
            if (stage.bulletFrame == null) {
                stage.bulletFrame = stage.resources.getSprite(51);
            }
            spriteFrame = stage.bulletFrame;
        } else {
            if (stage.impactFrame == null) {
                stage.impactFrame = stage.resources.getSprite(55);
            }
            spriteFrame = stage.impactFrame;
        }

        Entity entity = new Entity(spriteFrame, id, x, y, 0, 0, linkIndex, stage);
        Entity entity2 = overlays[0];
        if (entity2 != null) {
            Entity nextFrame;
            for (nextFrame = entity2; nextFrame.next != null; nextFrame = nextFrame.next) {
            }
            nextFrame.next = entity;
        } else {
            overlays[0] = entity;
        }
    }

    public void addProjectile(int x, int rightLength, int leftLength, boolean active, boolean stepNow, Stage stage) {
        Walker walker = new Walker(x, rightLength, leftLength, linkIndex, stage);
        if (active) {
            // beginWalk runs before the stepNow check, so a walker can be started yet left
            // inactive.
            walker.beginWalk();
        }
        if (!stepNow) {
            walker.active = false;
        }
        Walker walker2 = projectiles[0];
        if (walker2 != null) {
            Walker nextProjectile;
            for (nextProjectile = walker2; nextProjectile.next != null; nextProjectile = nextProjectile.next) {
            }
            nextProjectile.next = walker;
        } else {
            projectiles[0] = walker;
        }
    }

    public void drawProjectiles() {
        if (projectileCount != 0) {
            projectiles[0].render(level.resources.graphics);
        }
    }

    public void drawPrimary() {
        if (primaryCount != 0) {
            primaryFrames[0].paintTarget(level.resources.graphics);
        }
    }

    public void tick() {
        if (projectileCount != 0) {
            projectiles[0].updateVisibility(false);
            projectiles[0].update();
        }
        if (primaryCount != 0) {
            primaryFrames[0].tick();
        }

        // Level 6 recycles the first two projectiles. The first respawns at the view centre once
        // idleTimer passes 60, but only while cameraX is below levelWidth - 212, for example below
        // 788 in a 1000-pixel level.
        if (level.levelId == 6) {
            idleTimer++;
            spawnTimer++;
            if (idleTimer > 60 && level.cameraX < level.levelWidth - 128 - 64 - 20) {
                // While it is still active the counter drops back to 0 each time it passes 60, so
                // a respawn follows at most about 61 ticks after it goes inactive.
                if (!projectiles[0].active) {
                    projectiles[0].reset();
                    projectiles[0].posX = level.posX + level.resources.viewWidth / 2;
                    // Centres the walker: left is posX minus half the frame width, so posX 200
                    // with a 32-pixel frame gives left 184.
                    projectiles[0].left = projectiles[0].posX - projectiles[0].sprite.frameWidth / 2;
                    projectiles[0].active = true;
                    projectiles[0].visible = true;
                    projectiles[0].beginWalk();
                } else {
                    idleTimer = 0;
                }
            }

            // The second projectile, reached through next and so required on this level, respawns
            // at cameraX once spawnTimer passes 240 and cameraX exceeds 20.
            if (spawnTimer > 240 && level.cameraX > 20) {
                if (!projectiles[0].next.active) {
                    projectiles[0].next.reset();
                    projectiles[0].next.posX = level.cameraX;
                    projectiles[0].next.left = projectiles[0].next.posX - projectiles[0].next.sprite.frameWidth / 2;
                    projectiles[0].next.active = true;
                    projectiles[0].next.visible = true;
                    projectiles[0].next.beginWalk();
                } else {
                    // Setting 180 instead of 0 makes the next check come 61 ticks later instead of
                    // 241.
                    spawnTimer = 180;
                }
            }
        }
    }

    /**
     * Hidden only when the 64-pixel band lies wholly above the view or its bottom falls below it.
     * With cameraY 100 and viewHeight 200, worldY 50 stays visible (bottom 114), worldY 30 is
     * hidden (bottom 94 <= 100) and worldY 320 is hidden (bottom 384 > 300).
     */
    public void checkVisibility() {
        if (worldY <= level.cameraY || worldY > level.cameraY + level.resources.viewHeight) {
            if (worldY + 64 <= level.cameraY) {
                onScreen = false;
                return;
            }
            if (worldY + 64 > level.cameraY + level.resources.viewHeight) {
                onScreen = false;
                return;
            }
        }
        onScreen = true;
    }

    public void update(int x, boolean keyCheck) {
        if (!onScreen) {
            return;
        }
        updatePrimary(keyCheck);
        // Pass 1 also draws overlays and projectiles; any other pass value paints only the
        // primaries.
        if (x == 1) {
            drawOverlays();
            drawProjectiles();
        }
    }

    /**
     * Returns the first result other than -1. For type 2 it asks the linked lane's overlay test,
     * then the previous lane's secondary test, before its own primaries. Other types go straight
     * to the primaries.
     */
    public int hitTestPrimary(int type, int x, int y, int clip) {
        int tile = -1;
        if (linked && type == 2) {
            tile = level.lanes[linkedIndex].hitTestOverlay(type, x, y, clip);
            if (tile != -1) {
                return tile;
            }
        }
        if (linkIndex != 0 && type == 2) {
            tile = level.lanes[linkIndex - 1].hitTestSecondary(type, x, y, clip);
            if (tile != -1) {
                return tile;
            }
        }
        if (primaryCount == 0) {
            return -1;
        }
        tile = primaryFrames[0].handleInput(type, x, y, clip, false, false);
        return tile;
    }

    public int hitTestSecondary(int type, int x, int y, int clip) {
        int tile = -1;
        if (primaryCount == 0) {
            return -1;
        }
        // The last two handleInput flags select the mode: hitTestOverlay sets the first and this
        // method sets the second.
        tile = primaryFrames[0].handleInput(type, x, y, clip, false, true);
        return tile;
    }

    public int hitTestOverlay(int type, int x, int y, int clip) {
        int tile = -1;
        if (primaryCount == 0) {
            return -1;
        }
        tile = primaryFrames[0].handleInput(type, x, y, clip, true, false);
        return tile;
    }

    public boolean projectileContains(int x, int y) {
        if (projectileCount != 0) {
            return projectiles[0].handleAction(x, y);
        }
        return false;
    }

    /**
     * The result comes from the secondary head's blocksAt; a lane with no secondaries answers
     * false on level 7 and true on every other level.
     */
    public boolean isPassable(int x, int y) {
        if (secondaryCount != 0) {
            return secondaryFrames[0].blocksAt(x, y);
        }
        if (level.levelId == 7) {
            return false;
        }
        return true;
    }

    public boolean isSecondaryBlocking(int x, int y, boolean keyCheck) {
        if (secondaryCount != 0) {
            return secondaryFrames[0].containsX(x, y, keyCheck);
        }
        return false;
    }

    public boolean projectileHit(int x, int y) {
        if (projectileCount != 0) {
            return projectiles[0].overlaps(x, y);
        }
        return false;
    }

    public int findTarget(int type, int x, int y, int clip, boolean keyCheck, boolean keyCheck2, boolean keyCheck3) {
        // Overlays are consulted only when keyCheck2 is set, and their result is not kept.
        if (overlayCount != 0 && keyCheck2) {
            overlays[0].interact(type, y, keyCheck);
        }

        int tile = -1;
        if (secondaryCount != 0) {
            tile = secondaryFrames[0].interact(type, y, keyCheck);
        }
        // A secondary hit wins at once; otherwise projectiles are tried only with keyCheck3, and
        // -1 means nothing matched.
        if (tile != -1) {
            return tile;
        }
        if (projectileCount != 0 && keyCheck3) {
            tile = projectiles[0].resolveCollision(type, y, keyCheck);
        }

        return tile;
    }
}
