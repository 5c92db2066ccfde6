import javax.microedition.lcdui.Font;

public final class Stage {

	public BaseCanvas           resources;
	private GameMenuCanvas canvas;

	public Sprite[]          lanes;
	public Entity[]          bullets;
	public Entity[]          obstacles;
	public byte               state;
	public byte               savedState;
	public byte               phase;
	public byte               flashCount;
	public byte               cycle;
	public byte               health;
	public byte               ammo;
	public byte[][]           jumpDx;
	public byte[][]           jumpDy;
	public final byte          STATE_IDLE = 0;
	public final byte          STATE_WALK = 1;
	public final byte          STATE_JUMP = 2;
	public final byte          STATE_FALL = 3;
	public final byte          STATE_HURT = 4;
	public final byte          STATE_LAND = 5;
	public final byte          STATE_DIE = 6;
	public final byte          STATE_WIN = 7;
	public final byte          MODE_A = 0;
	public final byte          MODE_B = 1;
	public char               stateTimer;
	public char               timerLimit;
	public int                cameraX;
	public int                cameraY;
	public int                prevCameraX;
	public int                prevCameraY;
	public int                levelId;
	public int                levelWidth;
	public int                levelHeight;
	public int                laneCount;
	public int                targetX;
	public int                targetY;
	public boolean             turnedAround;
	public boolean             endedOnHit;
	public boolean             showTarget;
	public boolean             targetFacingLeft;
	public boolean             invincible;
	public boolean             menuOpen;
	public boolean             alive;
	public int                animFrame;
	public int                posX;
	public int                posY;
	public int                velocityX;
	public int                leftEdge;
	public int                topEdge;
	public int                fallCount;
	public int                hopCount;
	public int                landingY;
	public int                jumpTargetY;
	public int                yOffset;
	public int                prevX;
	public int                prevY;
	public int                fixedX;
	public int                fixedY;
	public int                moveMode;
	public int                moveDelta;
	public int                fallSpeed;
	public int                laneIndex;
	public int                startX;
	public int                startLane;
	public int                goalX;
	public int                goalLane;
	public int                minutes;
	public int                seconds;
	public int                frameTick;
	public int                animIndex;
	public int                variant;
	public int                jumpStartY;
	public boolean             facingLeft;
	public boolean             onGround;
	public boolean             paused;
	public boolean             actionHeld;
	public boolean             timerVisible;
	public boolean             airborne;
	public boolean             canDrop;
	public boolean             attacking;
	public boolean             altAttack;
	public int                switchX;
	public int                switchY;
	public SpriteFrame          currentSprite;
	public SpriteFrame          targetSprite;
	public SpriteFrame          idleSprite;
	public SpriteFrame          walkSprite;
	public SpriteFrame          stopSprite;
	public SpriteFrame          turnSprite;
	public SpriteFrame          hitSprite;
	public SpriteFrame          jumpSprite;
	public SpriteFrame          dropSprite;
	public SpriteFrame          landSprite;
	public SpriteFrame          deathSprite;
	public SpriteFrame          loseSprite;
	public SpriteFrame          fallSprite;
	public SpriteFrame          hurtSprite;
	public SpriteFrame          climbSprite;
	public SpriteFrame          pickSprite;
	public SpriteFrame          hangSprite;
	public SpriteFrame          thrownSprite;
	public SpriteFrame          whipSprite;
	public SpriteFrame          reachSprite;
	public SpriteFrame          swingSprite;
	public SpriteFrame          dieSprite;
	public SpriteFrame          ladderSprite;
	public SpriteFrame          endSprite;
	public SpriteFrame          stairSprite;
	public SpriteFrame          stationSprite;
	public SpriteFrame          stationLight;
	public SpriteFrame          liftSprite;
	public SpriteFrame          projectileFrame;
	public SpriteFrame          explosionFrame;
	public SpriteFrame          bulletFrame;
	public SpriteFrame          ammoSprite;
	public SpriteFrame          bulletSprite;
	public SpriteFrame          switchSprite;
	public SpriteFrame          hudLeft;
	public SpriteFrame          hudRight;
	public SpriteFrame          impactFrame;
	public SpriteFrame[]       hudSprites;
	public SpriteFrame          titleSprite;
	public SpriteFrame          titleLabel;
	public SpriteFrame          numberSprite;
	public SpriteFrame          shadowSprite;
	public Font      font;
	
	
	// Constructor
	public Stage(GameMenuCanvas canvas , char levels){
		resources = canvas;
		this.canvas = canvas;
		this.animIndex = 0;
    	this.attacking = false;
    	
    	this.altAttack = false;
    	this.facingLeft = false;
    	this.endedOnHit = false;
    	this.menuOpen = false;
    	
    	this.cameraX = -1;
    	this.cameraY = -1;
    	this.prevCameraX = -1;
    	this.prevCameraY = -1;
    	
    	this.state = this.STATE_IDLE;
    	this.font = Font.getFont(Font.FACE_PROPORTIONAL , Font.STYLE_PLAIN , Font.SIZE_SMALL);
    	this.setLevel( levels );
	}
	
	public void dispose(){
		this.resources.stopVibrate();
		this.resources.unloadTileMap();
	}
	
	public void setLevel(char levels){
		this.levelId = levels;
		switch (levels) {
	        case 0: 
	             this.resources.loadTileMap( 152 , 72 , this.resources.screenWidth , this.resources.screenHeight );
	             this.variant = 0;
	             break;
	        case 1: 
	             this.resources.loadTileMap( 153 , 72 , this.resources.screenWidth, this.resources.screenHeight );
	             this.variant = 0;
	             break;
	        case 2: 
	             this.resources.loadTileMap( 154 , 73 , this.resources.screenWidth , this.resources.screenHeight );
	             this.variant = 1;
	             break;
	        case 3: 
	             this.resources.loadTileMap( 155 , 73 ,  this.resources.screenWidth, this.resources.screenHeight );
	             this.variant = 1;
	             break;
	        case 4: 
	             this.resources.loadTileMap( 156 , 74 ,  this.resources.screenWidth, this.resources.screenHeight );
	             this.variant = 2;
	             break;
	        case 5: 
	             this.resources.loadTileMap( 157 , 74 ,   this.resources.screenWidth, this.resources.screenHeight );
	             this.variant = 2;
	             break;
	        case 6: 
	             this.resources.loadTileMap( 158 , 72 ,  this.resources.screenWidth, this.resources.screenHeight );
	             this.variant = 0;
	             
	             break;
	        case 7: 
	        	this.resources.loadTileMap( 159 , 73 ,  this.resources.screenWidth, this.resources.screenHeight );
	            this.variant = 1;
	            break;
	        case 8: 
	        	this.resources.loadTileMap( 160 , 74 ,  this.resources.screenWidth, this.resources.screenHeight );
	            this.variant = 2;
	            break;
	        case 9: 
	        	this.resources.loadTileMap( 161 , 74 ,  this.resources.screenWidth, this.resources.screenHeight );
	            this.variant = 2;
	            break;
	        default:
	            break;
		}
		
		this.levelWidth = this.resources.tileCountX * this.resources.cellWidth;
		this.levelHeight = this.resources.tileCountY * this.resources.cellHeight;
		this.loadSprites();
		this.initJumpTables();
		this.loadLanes();
		this.shadowSprite = this.resources.getSprite(10);
		
		this.placeAt(this.startX, this.startLane);
		this.updateLane();
		
	    this.minutes = 2;
	    this.seconds = 30;
	    this.frameTick = 0;

	    if(this.levelId == 2 || this.levelId == 3 || this.levelId == 7){
	    	this.minutes = 5;
	    	this.seconds = 0;
	    }
	    if(this.levelId == 9){
	    	this.minutes = 2;
	    	this.seconds = 0;
	    }
		this.timerVisible = true;
		this.stateTimer = '\0';
	    this.timerLimit = 10;
	   
	    this.hudSprites = new SpriteFrame[10];
	    this.hudSprites[ 0 ] = this.resources.getSprite( 59 );
	    this.hudSprites[ 1 ] = this.resources.getSprite( 60 );
	    this.hudSprites[ 2 ] = this.resources.getSprite( 61 );
	    this.hudSprites[ 3 ] = this.resources.getSprite( 62 );
	    this.hudSprites[ 4 ] = this.resources.getSprite( 63 );
	    this.hudSprites[ 5 ] = this.resources.getSprite( 64 );
	    this.hudSprites[ 6 ] = this.resources.getSprite( 65 );
	    this.hudSprites[ 7 ] = this.resources.getSprite( 66 );
	    this.hudSprites[ 8 ] = this.resources.getSprite( 67 );
	    this.hudSprites[ 9 ] = this.resources.getSprite( 68 );
	    
	    this.titleSprite = this.resources.getSprite( 69 );
	    this.titleLabel = this.resources.getSprite( 70 );
	    this.numberSprite = this.resources.getSprite( 71 );


	    this.updateCamera();
	    
	}
	
	public void loadLanes(){
		
		this.stairSprite = this.resources.getSprite(47);
	    this.stationSprite = this.resources.getSprite(49);
	    this.stationLight = this.resources.getSprite(50);
	    if(this.levelId != 0 && this.levelId != 1){
	    	if(this.levelId == 2 || this.levelId == 3 || this.levelId == 7){
	    		this.switchSprite = this.resources.getSprite(48);
	    		this.hudLeft = this.resources.getSprite(58);
	    		this.hudRight = this.resources.getSprite(57);
	    	}
	    }else{
	    	this.liftSprite = this.resources.getSprite(46);
	    }

	    if(this.variant == 2){
	    	this.ammoSprite = this.resources.getSprite(52);
	        this.bulletSprite = this.resources.getSprite(53);
	        this.bullets = new Entity[ 12 ];
	        for ( int l = 0 ; l < 12 ; l++ ){
	        	this.bullets[ l ] = new Entity( this.bulletSprite , 100 , 0 , 0 , 0 , 0 , 0, this );
	        }
	    }

	    this.laneCount = 6;
	    if(this.levelId == 2 || this.levelId == 3){
	    	this.laneCount = 10;
	    }else if(this.levelId == 6){
	    	this.laneCount = 1;
	    }else if(this.levelId == 7){
	    	this.laneCount = 13;
	    }

	    this.lanes = new Sprite[ this.laneCount ];
	    for ( int i = 0 ; i < this.laneCount ; i++ ){
	    	this.lanes[ i ] = new Sprite( this , i , this.levelHeight - 64 - 64 * i );
	    }

	    if(this.levelId == 6){
	    	this.startX = 27;
	    	this.startLane = 0;
	    	this.goalX = 2519;
	    	this.goalLane = 0;
	    	this.lanes[0].projectileCount = 2;
	    	
	    	this.lanes[ 0 ].allocate();
	        this.lanes[ 0 ].addProjectile( 0 , 0 , 0 , false , false, this );
	        this.lanes[ 0 ].addProjectile( 0 , 0 , 0 , false , false, this );
	        return;
	    }else{
	    	// First pass only counts the level objects, second pass creates them
	    	int platformCount = this.loadLevel( false );
	 	    for ( int j = 0 ; j < this.laneCount ; j++ ){
	 	    	this.lanes[ j ].allocate();
	 	    }
	 	    this.obstacles = new Entity[ platformCount ];
	 	    this.loadLevel( true );
	    }

	    if(this.levelId == 6){
	    	this.startX = 30;
	    	this.startLane = 0;
	    }
	    if ( this.startX < this.levelWidth / 2 ){
	    	this.facingLeft = false;
	    }else{
	    	this.facingLeft = true;
	    }
	}
	
	public void updateLane(){
		int lane = ( this.posY + this.currentSprite.frameHeight / 2 )/64;
		
		 this.laneIndex = (byte) ( this.laneCount - lane);
	}
	
	
	public int laneForY( int y ){
		y -= 64;
		int row = y / 64;
		
		return this.laneCount - 1 - row;
	}


	public int loadLevel(boolean flag){
		
		if ( this.levelId > 6 && this.levelId != 9){
			
			this.resources.openBits( 138 + ( this.levelId - 7 ));
		}else{
			this.resources.openBits( 132 + this.levelId );
		}
		
		if ( this.levelId == 9 ){	
			this.resources.openBits( 140 );
		}
		
	    int i = 0;
	    
	    // Primary frames
	    int count = this.resources.readBits( 8 );
	    for ( int j = 0 ; j < count ; j++ )
	    {
	      int frameType = this.resources.readBits( 6 );
	      int x = this.resources.readBits( 12 );
	      int y = this.resources.readBits( 12 );
	      int lane = this.laneForY( y );
	      if ( flag )
	      {
	        this.lanes[ lane ].addPrimaryFrame( frameType , x , y, this );
	      }
	      else
	      {
	        this.lanes[ lane ] .primaryCount++;
	      }
	    }
	    
	    // Enemies
	    count = this.resources.readBits( 8 );
	    for ( int k = 0 ; k < count ; k++ )
	    {
	      this.resources.readBits( 6 );
	      int x = this.resources.readBits( 12 );
	      int y = this.resources.readBits( 12 );
	      int rightLength = this.resources.readSignedBits( 12 );
	      int leftLength = this.resources.readBits( 12 );
	      int lane = this.laneForY( y );
	      if ( flag )
	      {
	        this.lanes[ lane ].addProjectile( x , rightLength , leftLength , false , true, this );
	      }
	      else
	      {
	        this.lanes[ lane ].projectileCount++;
	      }
	    }
	    
	    // Secondary frames
	    count = this.resources.readBits( 8 );
	    for ( int m = 0 ; m < count ; m++ )
	    {
	      int frameType = this.resources.readBits( 6 );
	      int x = this.resources.readBits( 12 );
	      int y = this.resources.readBits( 12 );
	      int widthCells = this.resources.readBits( 12 );
	      int heightCells = this.resources.readBits( 12 );
	      int lane = this.laneForY( y );
	      if ( flag )
	      {
	        if ( frameType == 20 )
	        {
	          this.startX = x;
	          this.startLane = lane;
	        }
	        else if ( frameType == 21 )
	        {
	          this.goalX = x;
	          this.goalLane = lane;
	        }
	        else
	        {
	          this.lanes[ lane ].addSecondaryFrame( frameType , x , y , widthCells , heightCells, this );
	        }
	      }
	      else
	      {
	        if ( frameType != 20 && frameType != 21 )
	        {
	          this.lanes[ lane ].secondaryCount++;
	        }
	        if ( frameType == 10 )
	        {
	          this.lanes[ lane ].projectileCount++;
	        }
	      }
	    }
	    
	    // Tertiary/overlay frames
	    count = this.resources.readBits( 8 );
	    for ( int n = 0 ; n < count ; n++ )
	    {
	      int frameType = this.resources.readBits( 6 );
	      int x = this.resources.readBits( 12 );
	      int y = this.resources.readBits( 12 );
	      int lane = this.laneForY( y );
	      if ( flag )
	      {
	        this.lanes[ lane ].addOverlay( frameType , x , y, this );
	      }
	      else
	      {
	        this.lanes[ lane ].overlayCount++;
	      }
	    }
	    
	    // Extra data
	    count = this.resources.readBits( 8 );
	    for ( int i1 = 0 ; i1 < count ; i1++ )
	    {
	      this.resources.readBits( 6 );
	      this.resources.readBits( 12 );
	      this.resources.readBits( 12 );
	      this.resources.readBits( 12 );
	      this.resources.readBits( 12 );
	    }
	    
	    // Moving entities
	    count = this.resources.readBits( 8 );
	    i += count;
	    for ( int i1 = 0 ; i1 < count ; i1++ )
	    {
	      int frameType = this.resources.readBits( 6 );
	      int x = this.resources.readBits( 12 );
	      int y = this.resources.readBits( 12 );
	      int rangeMax = this.resources.readSignedBits( 12 );
	      int rangeMin = this.resources.readBits( 12 );
	      int speed = this.resources.readBits( 12 );
	      
	      if ( flag )
	      {
	        Entity o = new Entity( null , frameType , x , y , 0 , 0 , -1, this );
	        o.setRange( rangeMax , rangeMin , speed );
	        if ( this.obstacles[ 0 ] != null )
	        {
	          Entity inner = this.obstacles[ 0 ];
	          while ( inner.next != null )
	          {
	            inner = inner.next;
	          }
	          inner.next = o;
	        }
	        else
	        {
	          this.obstacles[ 0 ] = o;
	        }
	      }
	    }
	    
	    count = this.resources.readBits( 8 );
	    i += count;
	    for ( int i1 = 0 ; i1 < count ; i1++ )
	    {
	      int frameType = this.resources.readBits( 6 );
	      int x = this.resources.readBits( 12 );
	      int y = this.resources.readBits( 12 );
	      int rangeMax = this.resources.readSignedBits( 12 );
	      int rangeMin = this.resources.readBits( 12 );
	      int speed = this.resources.readBits( 12 );
	      if ( flag )
	      {
	        Entity o = new Entity( null , frameType , x , y , 0 , 0 , -1 , this);
	        o.setRange( rangeMax , rangeMin , speed );
	        if ( this.obstacles[ 0 ] != null )
	        {
	          Entity inner = this.obstacles[ 0 ];
	          while ( inner.next != null )
	          {
	            inner = inner.next;
	          }
	          inner.next = o;
	        }
	        else
	        {
	          this.obstacles[ 0 ] = o;
	        }
	      }
	    }
	    this.resources.closeBits();
	    return i;
	}
	
	public void initJumpTables(){
		this.thrownSprite = this.resources.getSprite(22);
		this.whipSprite = this.resources.getSprite(18);
		this.reachSprite = this.resources.getSprite(19);
		this.dieSprite = this.resources.getSprite(25);
		this.ladderSprite = this.resources.getSprite(24);
		this.swingSprite = this.resources.getSprite(23);
	    if ( this.levelId == 4 ){
	        this.endSprite = this.resources.getSprite( 27 );
	      }
		this.jumpDx = new byte[ 6 ][ 6 ];
	    this.jumpDy = new byte[ 6 ][ 6 ];
	    
	    this.jumpDx[ 0 ][ 0 ] = 0;
	    this.jumpDy[ 0 ][ 0 ] = 0;

	    this.jumpDx[ 1 ][ 0 ] = -2;
	    this.jumpDy[ 1 ][ 0 ] = 1;
	    this.jumpDx[ 1 ][ 1 ] = -2;
	    this.jumpDy[ 1 ][ 1 ] = 2;
	    this.jumpDx[ 1 ][ 2 ] = -1;
	    this.jumpDy[ 1 ][ 2 ] = 2;
	    this.jumpDx[ 1 ][ 3 ] = -1;
	    this.jumpDy[ 1 ][ 3 ] = 0;
	    this.jumpDx[ 1 ][ 4 ] = -2;
	    this.jumpDy[ 1 ][ 4 ] = 2;
	    this.jumpDx[ 1 ][ 5 ] = -1;
	    this.jumpDy[ 1 ][ 5 ] = 1;

	    this.jumpDx[ 2 ][ 0 ] = 0;
	    this.jumpDy[ 2 ][ 0 ] = 0;
	    this.jumpDx[ 2 ][ 1 ] = -1;
	   this.jumpDy[ 2 ][ 1 ] = 0;

	    this.jumpDx[ 3 ][ 0 ] = -1;
	    this.jumpDy[ 3 ][ 0 ] = 0;

	   this. jumpDx[ 4 ][ 0 ] = -1;
	   this. jumpDy[ 4 ][ 0 ] = 2;
	    this.jumpDx[ 4 ][ 1 ] = 0;
	    this.jumpDy[ 4 ][ 1 ] = 2;

	   this. jumpDx[ 5 ][ 0 ] = 1;
	   this. jumpDy[ 5 ][ 0 ] = -1;
	    this.jumpDx[ 5 ][ 1 ] = 4;
	    this.jumpDy[ 5 ][ 1 ] = 2;
	}
	
	public void loadSprites(){
		switch ( this.variant )
	    {
	      case 0:
	        this.idleSprite = this.resources.getSprite( 22 );
	        this.walkSprite = this.resources.getSprite( 18 );
	        this.stopSprite = this.resources.getSprite( 21 );
	        this.turnSprite = this.resources.getSprite( 19 );
	        this.hitSprite = this.resources.getSprite( 20 );
	        this.landSprite = this.resources.getSprite( 26 );
	        this.deathSprite = this.resources.getSprite( 27 );
	        this.fallSprite = this.resources.getSprite( 25 );
	        this.loseSprite = this.resources.getSprite( 23 );
	        this.hurtSprite = this.resources.getSprite( 22 );
	        break;
	      case 1:
	        this.idleSprite = this.resources.getSprite( 29 );
	        this.walkSprite = this.resources.getSprite( 28 );
	        this.jumpSprite = this.resources.getSprite( 30 );
	        this.landSprite = this.resources.getSprite( 33 );
	        this.fallSprite = this.resources.getSprite( 32 );
	        this.loseSprite = this.resources.getSprite( 31 );
	        this.hurtSprite = this.resources.getSprite( 29 );
	        this.climbSprite = this.resources.getSprite( 34 );
	        this.pickSprite = this.resources.getSprite( 35 );
	        this.deathSprite = this.resources.getSprite( 36 );
	        this.hangSprite = this.resources.getSprite( 37 );
	        break;
	      case 2:
	          this.idleSprite = this.resources.getSprite( 39 );
	          this.walkSprite = this.resources.getSprite( 38 );
	          this.hitSprite = this.resources.getSprite( 44 );
	          this.dropSprite = this.resources.getSprite( 40 );
	          this.landSprite = this.resources.getSprite( 43 );
	          this.fallSprite = this.resources.getSprite( 42 );
	          this.loseSprite = this.resources.getSprite( 41 );
	          this.hurtSprite = this.resources.getSprite( 39 );
	          this.deathSprite = this.resources.getSprite( 45 );
	        break;
	    }

	    this.currentSprite = this.idleSprite;
	    this.moveMode = 0;
	    this.onGround = true;

	    this.animIndex = 0;
	    this.moveDelta = 0;

	    this.ammo = 6;
	    this.airborne = false;
	    this.canDrop = true;
	    this.fallCount = 0;
	    this.hopCount = 0;
	    this.health = 8;
	    this.alive = true;
	    this.laneIndex = 0;
	    this.cycle = 0;
	    this.invincible = false;
	}

	public void placeAt( int newX , int lane){
	    this.posX = newX + this.currentSprite.frameWidth;
	    this.fixedX = newX << 16;
	    this.posY = this.levelHeight - lane * 64 - 22;
	    this.fixedY = this.posY << 16;

	    this.fallSpeed = 0;
	    this.moveDelta = 0;
	    this.prevX = this.posX;
	    this.prevY = this.posY;
	    this.leftEdge = this.posX - this.currentSprite.frameWidth / 2;
	    this.topEdge = this.posY - this.currentSprite.frameHeight / 2;
	}

	public void update(){

		this.advanceState();
		int i ;
		for (  i = 0 ; i < this.laneCount ; i++ )
		{
			this.lanes[ i ].tick();
		}
		
		this.updateInput();
		this.updateBullets();
	
		if ( this.levelId == 2 || this.levelId == 3 || this.levelId == 7 )
	    {
	      if ( this.obstacles[ 0 ] != null )
	      {
	        this.obstacles[ 0 ].tick();
	      }
	    }
	
		this.frameTick++;
		if ( this. frameTick == 6 )
		{
		  this.timerVisible = false;
		}
		
		if (this. frameTick == 12 )
		{
		  this.frameTick = 0;
		  this.seconds--;
		  if ( this.seconds < 0 ){
		    this.seconds = 59;
		    this.minutes--;
		    if ( this.minutes < 0 )
		    {
		      this.minutes = 0;
		      this.seconds = 0;
		      this.state = this.STATE_HURT;
		      this.stateTimer = '\0';
		    }
		  }
		  this.timerVisible = true;
		  
		  if ( this.minutes == 0 && this.seconds <= 10 && this.seconds >= 1 ){
			this.resources.playSound( 142 );
		    this.resources.vibrate(1000);
		  }
		  if ( this.minutes == 0 && this.seconds == 0 ){
		    
			this.resources.playSound( 143);
		    this.resources.vibrate(1000);
		  }
		}
	   
	
	
	}

	
	public void checkHazard( int value ){
	    if(!this.alive){
	    	return;
	    }
	    if ( this.currentSprite == this.stopSprite ){
	      return;
	    }
	    
	    if ( value < this.leftEdge + this.currentSprite.frameWidth / 2 ){
	      if ( value < this.leftEdge - 2 ){
	        return;
	      }
	      if ( this.currentSprite != this.jumpSprite ){
	        this.onGround = false;
	        this.currentSprite = this.fallSprite;
	        this.animIndex = 0;
	        this.attacking = false;
	        this.flashCount = 0;
	        this.resources.playSound( 149 );
	        this.resources.vibrate(1000);
	      }
	      this.health = (byte) ( this.health - 1 );
	      if ( this.health <= 0 ){
	    	this.resources.stopSound( 149 );
	        this.resources.playSound( 148 );
	        this.health = 0;
	        this.currentSprite = this.loseSprite;
	        this.alive = false;
	        this.onGround = false;
	        this.stateTimer = '\0';
	      }
	    }
	    else if ( value > this.leftEdge + this.currentSprite.frameWidth / 2 && value <= this.leftEdge + this.currentSprite.frameWidth + 2 )
	    {
	      if ( this.currentSprite != this.jumpSprite ){
	        this.onGround = false;
	        this.currentSprite = this.fallSprite;
	        this.animIndex = 0;
	        this.attacking = false;
	        this.flashCount = 0;
	        this.resources.playSound( 149 );
	        this.resources.vibrate(1000);
	      }
	      this.health = (byte) ( this.health - 1 );
	      if ( this.health <= 0 ){
	    	this.resources.stopSound( 149 );
	        this.resources.playSound( 148 );
	        this.health = 0;
	        this.currentSprite = this.loseSprite;
	        this.alive = false;
	        this.onGround = false;
	        this.stateTimer = '\0';
	      }
	    }
	  }

	public void advanceState()
	  {
	    if ( this.currentSprite == this.deathSprite )
	    {
	      this.animIndex++;
	      if ( this.animIndex == this.currentSprite.columns )
	      {
	        this.animIndex = 0;
	        this.currentSprite = this.idleSprite;
	        if ( this.levelId == 4 )
	        {
	          this.targetSprite = this.thrownSprite;
	        }
	        if ( this.levelId == 1 )
	        {
	          this.lanes[ this.laneIndex ].overlayCount = 0;
	        }
	        this.state = this.STATE_JUMP;
	      }
	      if ( this.levelId == 4 )
	      {
	        this.animFrame = this.animIndex;
	      }
	    }
	    else if ( this.currentSprite == this.pickSprite )
	    {
	      this.animIndex++;
	      if ( this.animIndex == this.currentSprite.columns )
	      {
	        this.animIndex = 0;
	        this.currentSprite = this.idleSprite;
	        this.onGround = true;
	      }
	    }
	    else if ( this.currentSprite == this.climbSprite )
	    {
	      this.animIndex++;
	      if ( this.animIndex == this.currentSprite.columns )
	      {
	        this.animIndex = this.currentSprite.columns - 1;
	      }
	    }
	    else if ( this.currentSprite == this.loseSprite )
	    {
	      this.animIndex++;
	      if ( this.animIndex == this.currentSprite.columns )
	      {
	        this.animIndex = this.currentSprite.columns - 1;
	        this.state = this.STATE_FALL;
	      }
	    }
	    else if ( this.currentSprite == this.fallSprite )
	    {
	      if ( this.flashCount >= 3 )
	      {
	        this.onGround = true;
	        this.currentSprite = this.idleSprite;
	        this.flashCount = 0;
	      }
	      this.flashCount++;
	    }
	    else if ( this.currentSprite == this.turnSprite || this.currentSprite == this.hitSprite || this.currentSprite == this.dropSprite )
	    {
	      if ( !this.attacking )
	      {
	        this.animIndex++;
	        if ( this.animIndex == this.currentSprite.columns )
	        {
	          this.animIndex = this.currentSprite.columns - 1;
	          this.attacking = true;
	          if ( this.currentSprite == this.dropSprite )
	          {
	            this.fire();
	          }
	          else
	          {
	            int bx = this.leftEdge;
	            if ( !this.facingLeft ){
	              bx = this.leftEdge + this.currentSprite.frameWidth;
	            }
	            if ( this.variant == 0 ){
	              this.lanes[ this.laneIndex ].projectileContains( bx , 0 );
	            }
	            else if ( this.variant == 2 ){
	              this.lanes[ this.laneIndex ].projectileContains( bx , 2 );
	            }
	          }
	        }
	      }
	      else
	      {
	        this.animIndex--;
	        if ( this.animIndex == -1 ){
	          this.animIndex = 0;
	          this.attacking = false;
	          this.currentSprite = this.idleSprite;
	        }
	      }
	    }
	    else if ( this.currentSprite == this.walkSprite ){
	      this.animIndex++;
	      if ( this.animIndex == this.currentSprite.columns )
	      {
	        this.animIndex = 0;
	      }
	    }
	    else if ( this.currentSprite == this.jumpSprite )
	    {
	      if ( this.animIndex == 0 ){
	        this.animIndex = 1;
	      }
	      else if ( this.animIndex == 1 )
	      {
	        this.prevX = this.posX;
	        this.posX += this.velocityX;
	        this.clampPosition();
	        this.fixedY += this.moveDelta;
	        this.posY = this.fixedY >> 16;
	        this.moveDelta += 63078;
	        if ( this.moveDelta > 14680064 ){
	          this.moveDelta = 14680064;
	        }
	        if ( this.moveDelta > 0 ){
	          int landingY = -1;
	          if ( this.obstacles[ 0 ] != null ){
	            landingY = this.obstacles[ 0 ].checkHit( this.posX , this.posY - this.currentSprite.frameHeight / 2 , 0 , this.currentSprite.frameHeight , this.prevY - this.currentSprite.frameHeight / 2 );
	          }
	          if ( landingY != -1 )
	          {
	            this.prevY = this.posY;
	            this.posY = landingY - this.currentSprite.frameHeight / 2;
	            this.animIndex++;
	            this.airborne = true;
	            this.canDrop = false;
	            if ( this.posY - this.jumpStartY >= 64 )
	            {
	              if ( this.posY - this.jumpStartY >= 128 ){
	                this.health = 0;
	              }else{
	                this.resources.playSound( 149 );
	                this.health -= 3;
	              }
	              if ( this.health <= 0 )
	              {
	                this.resources.stopSound( 149 );
	                this.resources.playSound( 148 );
	                this.health = 0;
	                this.currentSprite = this.loseSprite;
	                this.alive = false;
	                this.onGround = false;
	                this.stateTimer = '\0';
	                this.endedOnHit = true;
	              }
	            }
	            return;
	          }
	          this.updateLane();
	          int laneIdx = ( this.prevY + this.currentSprite.frameHeight / 2 ) / 64;
	          int targetLane = this.laneCount - laneIdx;
	          if ( targetLane > this.laneIndex || this.laneIndex > this.laneCount ){
	            if ( this.lanes[ targetLane ].isPassable( this.posX , 0 ) ){
	              this.laneIndex = targetLane;
	              this.posY = this.levelHeight - this.laneIndex * 64 - 22;
	              this.fixedY = this.posY << 16;
	              this.moveDelta = 0;
	              this.animIndex++;
	              this.canDrop = true;
	              if ( this.posY - this.jumpStartY >= 64 ){
	                if ( this.posY - this.jumpStartY >= 128 )
	                {
	                  this.health = 0;
	                }else{
	                  this.resources.playSound( 149 );
	                  this.health = (byte) ( this.health - 3 );
	                }
	                if ( this.health <= 0 ){
	                  this.resources.stopSound( 149 );
	                  this.resources.playSound( 148 );
	                  this.health = 0;
	                  this.currentSprite = this.loseSprite;
	                  this.alive = false;
	                  this.onGround = false;
	                  this.endedOnHit = true;
	                  this.stateTimer = '\0';
	                }
	              }
	            }
	          }
	        }
	      }
	      else
	      {
	        this.animIndex++;
	        if ( this.animIndex == this.currentSprite.columns )
	        {
	          this.animIndex = 0;
	          this.currentSprite = this.idleSprite;
	        }
	      }
	    }
	  }

	 public void updateInput(){
	    Object blockingEntity = null;
	    this.prevX = this.posX;
	    this.prevY = this.posY;
	    SpriteFrame newSprite = this.pickNextState();
	    if ( newSprite != null )
	    {
	      this.currentSprite = newSprite;
	      this.animIndex = 0;
	      this.attacking = false;
	      if ( newSprite == this.jumpSprite && this.moveDelta == 0 )
	      {
	        this.animIndex = 1;
	      }
	    }
	    if ( this.posX != this.prevX || this.posY != this.prevY )
	    {
	      this.clampPosition();
	    }
	    this.leftEdge = this.posX - this.currentSprite.frameWidth / 2;
	    this.topEdge = this.posY - this.currentSprite.frameHeight / 2;
	    this.fixedY = this.posY << 16;
	    if ( this.resources.takeKeys() == 0 ){
	      this.actionHeld = false;
	    }
	  }
	 
	 public void clampPosition(){
		 
	    if ( this.variant == 1 )
	    {
	      if ( this.leftEdge < 16 && this.facingLeft )
	      {
	        if ( this.currentSprite == this.walkSprite )
	        {
	          this.currentSprite = this.hangSprite;
	          this.animIndex = 0;
	        }
	        this.posX = 16 + this.currentSprite.frameWidth / 2;
	      }
	      else if ( this.leftEdge + this.currentSprite.frameWidth > this.levelWidth - 16 && !this.facingLeft )
	      {
	        if ( this.currentSprite == this.walkSprite )
	        {
	          this.currentSprite = this.hangSprite;
	          this.animIndex = 0;
	        }
	        this.posX = this.levelWidth - this.currentSprite.frameWidth / 2 - 16;
	      }
	    }
	    else if ( this.leftEdge <= 17 && this.facingLeft )
	    {
	      this.posX = 16 + this.currentSprite.frameWidth / 2 + 1;
	    }
	    else if ( this.leftEdge + this.currentSprite.frameWidth >= this.levelWidth - 16 - 1 && !this.facingLeft )
	    {
	      this.posX = this.levelWidth - this.currentSprite.frameWidth / 2 - 16 - 1;
	    }
	    if ( this.airborne || !this.canDrop || this.paused )
	    {
	      return;
	    }
	    if ( this.moveMode != 0 )
	    {
	      return;
	    }
	    int wallX = this.lanes[ this.laneIndex ].findTarget( this.leftEdge , this.topEdge , this.currentSprite.frameWidth , this.currentSprite.frameHeight , this.facingLeft , true , true );
	    if ( wallX != -1 )
	    {
	      this.posX = wallX;
	    }
	    if ( this.laneIndex == this.goalLane && this.posX > this.goalX - 3 && this.posX < this.goalX + 6 )
	    {
	      if ( this.levelId != 1 && this.levelId != 2 && this.levelId != 4 && this.levelId != 5 )
	      {
	        this.currentSprite = this.idleSprite;
	        this.animIndex = 0;
	        this.state = this.STATE_JUMP;
	        this.resources.playSound( 151 );
	      }
	      else
	      {
	        this.state = this.STATE_DIE;
	        this.phase = 0;
	        if ( this.levelId == 4 )
	        {
	          this.animFrame = 0;
	          this.targetSprite = this.whipSprite;
	          this.targetY = this.posY;
	          this.targetX = this.posX + 50;
	          this.showTarget = true;
	          this.targetFacingLeft = true;
	          this.facingLeft = false;
	        }
	      }
	      this.stateTimer = '\0';
	    }
	  }
	 
	 public SpriteFrame tryTurn( boolean turnLeft ){

		    if ( this.currentSprite == this.hangSprite )
		    {
		      return null;
		    }
		    if ( this.currentSprite == this.jumpSprite ){
		      if ( this.turnedAround ){
		        if ( turnLeft ){
		          this.velocityX = -4;
		          this.facingLeft = true;
		        }else{
		          this.velocityX = 4;
		          this.facingLeft = false;
		        }
		      }else if ( this.facingLeft && !turnLeft ){
		        this.velocityX = -4;
		      }else if ( !this.facingLeft && turnLeft ){
		        this.velocityX = 4;
		      }
		    }else if ( turnLeft ){
		      if ( this.currentSprite == this.turnSprite || this.currentSprite == this.hitSprite || this.currentSprite == this.stopSprite || this.currentSprite == this.dropSprite ){
		        return null;
		      }
		      this.facingLeft = true;
		      this.posX -= 8;
		      if ( this.airborne ){
		        if ( this.canFallBack() ){
		          this.jumpStartY = this.posY;
		          this.velocityX = -6;
		          this.turnedAround = true;
		          return this.jumpSprite;
		        }
		      }
		      else if ( this.levelId == 2 || this.levelId == 3 || this.levelId == 7 )
		      {
		        if ( !this.lanes[ this.laneIndex ].isPassable( this.posX , 0 ) )
		        {
		          this.jumpStartY = this.posY;
		          this.canDrop = false;
		          this.moveDelta = 0;
		          this.velocityX = -6;
		          this.turnedAround = true;
		          return this.jumpSprite;
		        }
		      }
		      if ( this.currentSprite != this.walkSprite ){
		        return this.walkSprite;
		      }
		    }else{
		      if ( this.currentSprite == this.turnSprite || this.currentSprite == this.hitSprite || this.currentSprite == this.stopSprite || this.currentSprite == this.dropSprite )
		      {
		        return null;
		      }
		      this.facingLeft = false;
		      this.posX += 8;
		      if ( this.airborne )
		      {
		        if ( this.canFallBack() )
		        {
		          this.jumpStartY = this.posY;
		          this.velocityX = 6;
		          this.turnedAround = true;
		          return this.jumpSprite;
		        }
		      }
		      else if ( this.levelId == 2 || this.levelId == 3 || this.levelId == 7 )
		      {
		        if ( !this.lanes[ this.laneIndex ].isPassable( this.posX , 0 ) )
		        {
		          this.jumpStartY = this.posY;
		          this.canDrop = false;
		          this.moveDelta = 0;
		          this.velocityX = 6;
		          this.turnedAround = true;
		          return this.jumpSprite;
		        }
		      }
		      if ( this.currentSprite != this.walkSprite )
		      {
		        return this.walkSprite;
		      }
		    }
		    return null;
		  }

	 public SpriteFrame pickAttack()
	  {
	   
	    SpriteFrame result = null;
	    switch ( this.variant )
	    {
	      case 0:
	        if ( this.currentSprite == this.turnSprite || this.currentSprite == this.hitSprite || this.currentSprite == this.stopSprite || this.currentSprite == this.fallSprite ){
	          return null;
	        }
	        if ( !this.altAttack ){
	          this.altAttack = true;
	          result = this.turnSprite;
	        }else{
	          this.altAttack = false;
	          result = this.hitSprite;
	        }
	        break;
	      case 1:
	        if ( this.currentSprite == this.jumpSprite )
	        {
	          return null;
	        }
	        result = this.jumpSprite;
	        this.moveDelta = -412876;
	        this.airborne = false;
	        this.velocityX = 0;
	        this.turnedAround = true;
	        this.jumpStartY = this.posY;
	        this.resources.playSound( 147 );
	        break;
	      case 2:
	        if ( this.currentSprite == this.hitSprite || this.currentSprite == this.dropSprite )
	        {
	          return null;
	        }
	        result = this.dropSprite;
	        break;
	    }
	    return result;
	  }
	 
	 public SpriteFrame pickRecover()
	  {
	    SpriteFrame result = null;

	    if ( this.currentSprite == this.jumpSprite )
	    {
	      return null;
	    }
	    switch ( this.variant )
	    {
	      case 0:
	        if ( this.currentSprite != this.turnSprite && this.currentSprite != this.hitSprite && this.currentSprite != this.stopSprite && this.currentSprite != this.dropSprite )
	        {
	          result = this.stopSprite;
	        }
	        break;
	      case 1:
	        if ( this.actionHeld && this.currentSprite == this.idleSprite )
	        {
	          return result;
	        }
	        if ( this.paused )
	        {
	          this.lanes[ this.laneIndex ].hitTestPrimary( 32 , this.leftEdge , this.topEdge, this.currentSprite.frameWidth );
	          this.actionHeld = true;
	          return result;
	        }
	        int altCollision = -1;
	        altCollision = this.queryLane( 32 , this.leftEdge , this.topEdge, this.currentSprite.frameWidth );
	        if ( altCollision == 5 && this.currentSprite != this.climbSprite )
	        {
	          result = this.climbSprite;
	          this.onGround = false;
	          this.actionHeld = true;
	          return result;
	        }
	       if ( this.currentSprite != this.idleSprite && this.currentSprite != this.turnSprite && this.currentSprite != this.hitSprite && this.currentSprite != this.dropSprite && this.currentSprite != this.jumpSprite && !this.actionHeld )
	        {
	          result = this.idleSprite;
	        }
	        break;
	      case 2:
	        if ( this.currentSprite == this.turnSprite || this.currentSprite == this.hitSprite || this.currentSprite == this.stopSprite || this.currentSprite == this.dropSprite )
	        {
	          return null;
	        }
	        result = this.hitSprite;
	        break;
	    }
	    return result;
	  }
	 
	 public SpriteFrame pickClimb( boolean goUp )
	  {
	    if ( this.currentSprite == this.jumpSprite )
	    {
	      return null;
	    }
	    if ( this.currentSprite == this.turnSprite || this.currentSprite == this.hitSprite || this.currentSprite == this.stopSprite || this.currentSprite == this.dropSprite ){
	      return null;
	    }
	    SpriteFrame result = null;
	    int collision = -1;
	    if ( goUp ){
	      collision = this.queryLane( 1 , this.leftEdge , this.topEdge, this.currentSprite.frameWidth);
	      if ( collision == 0 ){
	        this.posX = this.prevX;
	        result = this.idleSprite;
	      }else if ( collision == 1 || collision == 2 ){
	        result = this.landSprite;
	      }else if ( collision == 6 && this.health != 8 ){
	        result = this.hurtSprite;
	        this.posX = this.prevX;
	       this.resources.playSound( 145 );
	      }else if ( collision == 100 ){
	        result = this.tryTurn(this.facingLeft);
	        collision = this.queryLane( 1 , this.leftEdge , this.topEdge, this.currentSprite.frameWidth);
	        if ( collision == 1 || collision == 2 ){
	          result = this.landSprite;
	        }
	      }else if ( this.currentSprite != this.idleSprite ){
	        result = this.idleSprite;
	      }
	    }else{
	      collision = this.queryLane( 2 , this.leftEdge , this.topEdge, this.currentSprite.frameWidth);
	      if ( collision == 0 ){
	        this.posX = this.prevX;
	        result = this.idleSprite;
	      }else if ( collision == 1 || collision == 2 ){
	        result = this.landSprite;
	      }else if ( collision == 100 ){
	        result = this.tryTurn(this.facingLeft);
	        collision = this.queryLane( 2 , this.leftEdge , this.topEdge, this.currentSprite.frameWidth);
	        if ( collision == 1 || collision == 2 ){
	          result = this.landSprite;
	        }
	      }else if ( this.currentSprite != this.idleSprite ){
	        result = this.idleSprite;
	      }
	    }
	    return result;
	  }
	
	 	public SpriteFrame pickNextState(){
		    SpriteFrame result = null;
		    int swapped = 0;
		    if ( !this.onGround ){
		      if ( !this.paused || this.health == 0 || this.currentSprite == this.fallSprite ){
		        return result;
		      }
		      swapped = this.resources.takeKeys();
		      if ( ( swapped & ( 0x40 | 0x100)) != 0 )
		      {
		        result = this.pickRecover();
		      }
		      return result;
		    }
		    if ( this.moveMode == 0 ){
		    	swapped = this.resources.takeKeys();
		      if ( ( swapped & 4 ) != 0 ){
		        result = this.tryTurn( true );
		      }else if ( ( this.resources.takeKeys() & 8 ) != 0 ){
		        result = this.tryTurn( false );
		      }else if ( ( this.resources.takeKeys() & 1 ) != 0 ){
		        result = this.pickClimb( true );
		      }else if ( ( this.resources.takeKeys() & 2 ) != 0 ){
		        result = this.pickClimb( false );
		      }else if ( ( this.resources.takeKeys() & 32 ) != 0 && this.variant == 1 ){
		        if ( this.currentSprite != this.jumpSprite ){
		          this.jumpStartY = this.posY;
		          result = this.jumpSprite;
		          this.moveDelta = -412876;
		          this.airborne = false;
		          this.facingLeft = true;
		          this.velocityX = -6;
		          this.turnedAround = false;
		          this.resources.playSound( 147 );
		        }
		      }else if ( ( this.resources.takeKeys() & 128 ) != 0 && this.variant == 1 ){
		        if ( this.currentSprite != this.jumpSprite ){
		          this.jumpStartY = this.posY;
		          result = this.jumpSprite;
		          this.moveDelta = -412876;
		          this.airborne = false;
		          this.facingLeft = false;
		          this.velocityX = 6;
		          this.turnedAround = false;
		          this.resources.playSound( 147 );
		        }
		      }else if ( ( this.resources.takeKeys() & 16 ) != 0 ){
		        result = this.pickAttack();
		      }else if ( ( this.resources.takeKeys() & ( 64 | 256 )) != 0 ){
		        result = this.pickRecover();
		      }else if ( this.currentSprite != this.idleSprite && this.currentSprite != this.turnSprite && this.currentSprite != this.hitSprite && this.currentSprite != this.dropSprite && this.currentSprite != this.jumpSprite ){
		        result = this.idleSprite;
		      }else if ( this.currentSprite == this.jumpSprite ){
		        if ( this.turnedAround )
		        {
		          this.velocityX = 0;
		        }
		        else if ( this.velocityX == -4 )
		        {
		          this.velocityX = -6;
		        }else if ( this.velocityX == 4 ){
		          this.velocityX = 6;
		        }
		      }
		    }else if ( this.moveMode == 1 ){
		      if ( this.currentSprite != this.landSprite ){
		        result = this.landSprite;
		      }
		      if ( ( this.resources.takeKeys() & 2 ) != 0 ){
		        this.facingLeft = true;
		        if ( this.animIndex == 0 ){
		          this.animIndex = 1;
		          this.posX--;
		          this.posY += 4;
		        }else{
		          this.animIndex = 0;
		          this.posX -= 7;
		          this.posY += 4;
		        }
		        if ( this.posY == this.jumpTargetY )
		        {
		          result = this.idleSprite;
		          this.moveMode = 0;
		          this.updateLane();
		        }
		      }
		      else if ( ( this.resources.takeKeys() & 1 ) != 0 )
		      {
		        this.facingLeft = false;
		        if ( this.animIndex == 1 ){
		          this.animIndex = 0;
		          this.posX++;
		          this.posY -= 4;
		        }else{
		          this.animIndex = 1;
		          this.posX += 7;
		          this.posY -= 4;
		        }
		        if ( this.posY == this.landingY )
		        {
		          result = this.idleSprite;
		          this.moveMode = 0;
		          this.updateLane();
		        }
		      }
		    }else{
		      if ( ( this.resources.takeKeys() & 2 ) != 0 ){
		        this.facingLeft = false;
		        if ( this.animIndex == 0 ){
		          this.animIndex = 1;
		          this.posX++;
		          this.posY += 4;
		        }else{
		          this.animIndex = 0;
		          this.posX += 7;
		          this.posY += 4;
		        }
		        if ( this.posY == this.jumpTargetY ){
		          result = this.idleSprite;
		          this.moveMode = 0;
		          this.updateLane();
		        }
		      }else if ( ( this.resources.takeKeys() & 1 ) != 0 ){
		        this.facingLeft = true;
		        if ( this.animIndex == 1 ){
		          this.animIndex = 0;
		          this.posX--;
		          this.posY -= 4;
		        }else{
		          this.animIndex = 1;
		          this.posX -= 7;
		          this.posY -= 4;
		        }
		        if ( this.posY == this.landingY )
		        {
		          result = this.idleSprite;
		          this.moveMode = 0;
		          this.updateLane();
		        }
		      }
		    }
		    return result;
		  }
	 	
	 	public int queryLane( int type , int collisionX , int collisionY , int collisionW ){
		    return this.lanes[ this.laneIndex ].hitTestPrimary( type , collisionX , collisionY , collisionW );
		  }

	 	public boolean canFallBack(){
		    if ( !this.obstacles[ 0 ].canGrab( this.posX , 0 ) ){
		      this.moveDelta = 0;
		      this.airborne = false;
		      return true;
		    }
		    return false;
		  }
	 	
	 	public void fire() {
		    if ( this.ammo == 0 ){
		      this.resources.playSound( 141 );
		      return;
		    }
		    this.resources.playSound( 144 );
		    this.ammo = (byte) ( this.ammo - 1 );
		    for ( int i = 0 ; i < 12 ; i++ ){
		      if ( !this.bullets[ i ].active ){
		        this.bullets[ i ].active = true;
		        this.bullets[ i ].posX = this.posX;
		       this.bullets[ i ].posY = this.posY - this.currentSprite.frameHeight / 2 + 5;
		        this.bullets[ i ].speed = 12;
		       this.bullets[ i ].index = this.laneIndex;
		       if ( this.facingLeft ){
		          this.bullets[ i ].speed = -this.bullets[ i ].speed;
		        }
		       break;
		      }
		    }
		  }

		  public void updateBullets(){
		    int i = 0;
		    if ( this.variant != 2 ){
		      return;
		    }
		    for (  i = 0 ; i < 12 ; i++ ){
		      if ( this.bullets[ i ].active ){
		      	this.bullets[ i ].tick();
		      }
		    }
		  }

		  public void updateCamera(){
		    int i = 0;
		    this.prevCameraX = this.cameraX;
		    this.prevCameraY = this.cameraY;
		    this.cameraX = this.posX - this.resources.screenWidth / 2;
		    this.cameraY = this.posY - this.resources.screenHeight / 2;
		    if ( this.cameraY >= this.levelHeight - this.resources.screenHeight ){
		      this.cameraY = this.levelHeight - this.resources.screenHeight;
		    }
		    if ( this.cameraY <= 0 ){
		      this.cameraY = 0;
		    }
		    if ( this.cameraX <= 0 ){
		      this.cameraX = 0;
		    }
		    if ( this.cameraX >= this.levelWidth - this.resources.screenWidth )
		    {
		      this.cameraX = this.levelWidth - this.resources.screenWidth;
		    }
		    if ( this.cameraY != this.prevCameraY ){
		      for (  i = 0 ; i < this.laneCount ; i++ ){
		        this.lanes[ i ].checkVisibility();
		      }
		    }
		    if ( this.cameraX != this.prevCameraX || !this.onGround ){
		      for ( i = 0 ; i < this.laneCount ; i++ ){
		      this.lanes[ i ].render();
		      }
		    }
		    
		  }
		  
		  public char tick(){
		   
			  if (this.state == this.STATE_WIN) {
				  this.resources.setSoftKeys(this.resources.readString( 80 ), this.resources.readString( 81 ),  this.menuOpen, 0xFFFFFF, false);
			  }else if (this.state == this.STATE_LAND) {
				  this.resources.setSoftKeys(this.resources.readString( 117 ), this.resources.readString( 79 ),  this.menuOpen, 0xFFFFFF, false);
			  }else {
				  this.resources.setSoftKeys(this.resources.readString( 126 ), this.resources.readString( 79 ),  this.menuOpen, 0xFFFFFF, false);
			  }
			  this.shadowSprite.draw( 0 , 0 , 0 , 0 );
			  this.resources.drawTiles(this.cameraX , this.cameraY);
			    if ( this.resources.screenHeight > 128 && this.levelId == 6 ){
			    	this.resources.graphics.setColor( 0 );
			    	this.resources.graphics.fillRect( 0 , 128 , this.resources.screenWidth , this.resources.screenHeight - 128 );
			    }
			    if ( this.moveMode == 0 ){
			    	this.drawLayer( 0 , true );
			    	this.drawLayer( 1 , false );
			    this.drawPlayer();
			    }else{
			        this.drawLayer( 0 , false );
				    this.drawPlayer();
				    this.drawLayer( 1 , true );
			    }


			    if ( this.showTarget ){
			      this.targetSprite.draw( this.targetX - this.targetSprite.frameWidth / 2 - this.cameraX , this.targetY - this.targetSprite.frameHeight / 2 - this.cameraY , this.animFrame , this.targetFacingLeft ? 1 : 0 );
			   }
			    
			    this.drawHud();
			   
			    if (this.resources.prevAction == 11 && this.menuOpen ) {
			    	if (this.state != this.STATE_WIN ) {
			    		this.savedState = this.state;
			    		this.state = this.STATE_WIN;
			    	}else {
			    		this.state = this.savedState;
			    	}
			    }
			    
			    if( this.resources.prevAction == 10 || (this.resources.prevAction == 11 && !this.menuOpen )){
			    	if (this.state == this.STATE_WIN ) {
			    		this.canvas.showSplash = true;
			    		return 1;
			    	}
			    	if (this.state != this.STATE_LAND ) {
			    		this.menuOpen = true;
			    		this.savedState = this.state;
			    		this.state = this.STATE_LAND;
			    	}else if(this.state == this.STATE_LAND ){
			    		this.menuOpen = false;
			    		if ( this.state == this.savedState ) {
			    			this.state = this.STATE_WALK;
			    		}else {
			    			this.state = this.savedState;
			    		}
			    	}
			    }
			    switch (this.state ){
		          case 0:
		            this.stateTimer = (char) ( this.stateTimer + '\u0001' );
		            if ( this.stateTimer == '\u0018' )
		            {
		              this.state = this.STATE_WALK;
		              this.stateTimer = '\0';
		            }
		            break;
		          case 1:
		            this.update();
		            break;
		          case 2:
		            this.stateTimer = (char) ( this.stateTimer + '\u0001' );
		            if ( this.stateTimer == '$' ){
		            this.canvas.showSplash = true;
		              return '\r';
		            }
		             break;
		          case 3:
		          case 4:
		            this.stateTimer = (char) ( this.stateTimer + '\u0001' );
		            if ( this.stateTimer == '$' ){
		            	this.canvas.showSplash = true;
		            	return 1;
		            }
		            break;
		          case 5:
		          case 7:
		        	  this.drawMessage();
		            break;
		          case 6:
		            this.advanceState();
		            if ( this.phase == 0 ){
		              if ( this.levelId == 1 || this.levelId == 5 ){
		                this.currentSprite = this.walkSprite;
		               this.posX -= 4;
		                int dieX = 42;
		                if ( this.levelId == 5 ){
		                  dieX = 26;
		                }
		                if ( this.posX - this.currentSprite.frameWidth / 2 <= dieX ){
		                 this.posX = dieX + this.currentSprite.frameWidth / 2;
		                 this.currentSprite = this.deathSprite;
		                 this.animIndex = 0;
		                  this.phase = 1;
		                }
		              }
		              else if ( this.levelId == 2 )
		              {
		                this.currentSprite = this.walkSprite;
		                this.posX += 4;
		                int dieX = 440 - this.currentSprite.frameWidth / 2;
		                if ( this.posX - this.currentSprite.frameWidth / 2 >= dieX ){
		                  this.posX = dieX + this.currentSprite.frameWidth / 2;
		                  this.currentSprite = this.deathSprite;
		                  this.animIndex = 0;
		                  this.phase = 1;
		                }
		              }
		              else if ( this.levelId == 4 )
		              {
		                this.currentSprite = this.idleSprite;
		                this.animIndex = 0;
		                this.targetX -= 4;
		                if ( this.targetSprite == this.whipSprite ){
		                  this.animFrame++;
		                  if ( this.animFrame == this.targetSprite.columns ){
		                    this.animFrame = 0;
		                  }
		                }
		                if ( this.targetX - this.targetSprite.frameWidth / 2 <= this.posX + this.currentSprite.frameWidth / 2 ){
		                  this.targetX = this.posX + this.currentSprite.frameWidth;
		                  this.animFrame = 0;
		                  this.targetSprite = this.endSprite;
		                  this.currentSprite = this.deathSprite;
		                  this.phase = 1;
		                }
		              }
		            }
		            break;
		        }
		    
			    this.updateCamera();
			    
			    return 0;
		  }
		  
		  public void drawHud (){
		    int i = ( this.resources.screenHeight - 4 ) / 2;
		    this.hudSprites[ 0 ].draw( 0 , i - 49 , 0 , 0 );
		   
		    this.hudSprites[ 0 ].draw( 0 , i + 36 , 0 , 2 );
		    this.hudSprites[ 5 ].draw( 0 , i - 21 , 0 , 0 );
		    this.hudSprites[ 5 ].draw( 0 , i + 24 , 0 , 2 );
		    
		    if ( this.health == 8 ){
		      this.hudSprites[ 4 ].draw( 10 , i , 0 , 0 );
		    }
		    if ( this.health >= 7 ){
		      this.hudSprites[ 3 ].draw( 10 , i - 11 , 0 , 0 );
		      this.hudSprites[ 3 ].draw( 10 , i + 14 , 0 , 2 );
		    }
		    if ( this.health >= 6 ){
		      this.hudSprites[ 2 ].draw( 9 , i - 19 , 0 , 0 );
		      this.hudSprites[ 2 ].draw( 9 , i + 21 , 0 , 2 );
		    }
		    if ( this.health >= 5 ){
		      this.hudSprites[ 1 ].draw( 7 , i - 28 , 0 , 0 );
		      this.hudSprites[ 1 ].draw( 7 , i + 28 , 0 , 2 );
		    }
		    if ( this.health >= 4 ){
		      this.hudSprites[ 9].draw( 3 , i + 4 , 0 , 0);
		    }
		    if ( this.health >= 3 ){
		      this.hudSprites[ 8 ].draw( 3 , i - 1 , 0 , 0 );
		    this.hudSprites[ 8 ].draw( 3 , i + 11, 0 , 2 );
		    }
		    if ( this.health >= 2 ){
		      this.hudSprites[ 7 ].draw( 2 , i - 7 , 0 , 0);
		    this.hudSprites[7].draw( 2 , i + 16 , 0 , 2 );
		    }
		    if ( this.health >= 1 ){
		      this.hudSprites[ 6 ].draw( 1 , i - 11 , 0 , 0 );
		    this.hudSprites[ 6 ].draw( 1 , i + 20 , 0 , 2 );
		    }
	    
		    this.titleSprite.draw(this.resources.screenWidth - 54 , 0 , 0 , 1);
		    this.titleLabel.draw(this.resources.screenWidth - 50 , 6 , 0 , 0);
		    this.numberSprite.draw(this.resources.screenWidth - 34 , 8 , this.minutes , 0);
		    if ( this.timerVisible ){
		      this.numberSprite.draw(this.resources.screenWidth - 27 , 8 , 10 , 0);
		    }
		    if ( this.seconds >= 10 ){
		      int dside = this.seconds / 10;
		      int uside = this.seconds - dside * 10;
		      this.numberSprite.draw(this.resources.screenWidth - 21 , 8 , dside , 0);
		      this.numberSprite.draw(this.resources.screenWidth - 14 , 8 , uside , 0);
		    }else{
		      this.numberSprite.draw(this.resources.screenWidth - 21 , 8 , 0 , 0);
		      this.numberSprite.draw(this.resources.screenWidth - 14 , 8 , this.seconds , 0);
		    }
		    
		    if ( this.variant == 2 ){
		      for ( int b = 0 ; b < this.ammo ; b++ ){
		    	  this.ammoSprite.draw(this.resources.screenWidth - 57 - b * 3 , 6 , 0 , 0);
		      }
		    }
		    if ( this.state != this.STATE_WALK ){
		      this.drawMessage();
		    }
		  }
		  
		  public void drawMessage(){
		    String[] hudLabel = null;
		    String[] labelString = null;
		    String msgString = null;
		    
		   this.resources.graphics.setFont( this.font );
		   
		    int fontSize = this.font.getHeight();
		   if ( this.state == 0 && this.levelId < 6 ){
		    
		     hudLabel = this.resources.loadTextLines( 108, labelString);
		      
		      if ( this.levelId == 2 ){
		        hudLabel = this.resources.loadTextLines( 110, labelString);
		      }
		      if ( this.levelId == 3 ){
		        hudLabel = this.resources.loadTextLines( 111, labelString);
		      }
		      if ( this.levelId == 4 ){
		        hudLabel = this.resources.loadTextLines( 113, labelString);
		      }
		      if ( this.levelId == 5 ){
		        hudLabel = this.resources.loadTextLines( 115, labelString);
		      }
		      
		     msgString = "";
		     
		      int totalTextHeight = ( 2 + fontSize * hudLabel.length ) / 2;
		      int baseY = 64 - totalTextHeight;
		      if ( this.levelId == 0 ){
		        msgString = "1 - 1";
		      }else if ( this.levelId == 1 ){
		        msgString = "1 - 2";
		      }else if ( this.levelId == 2 ){
		        msgString = "2 - 1";
		      }else if ( this.levelId == 3 ){
		        msgString = "2 - 2";
		      }else if ( this.levelId == 4 ){
		        msgString = "3 - 1";
		      }else if ( this.levelId == 5 ){
		        msgString = "3 - 2";
		      }
		      
		      int centerX = this.resources.screenWidth / 2 - this.font.stringWidth( msgString ) / 2;
		      
		     this.resources.graphics.setColor( 0 );
		     
		      this.resources.drawString(msgString , centerX , baseY + 1, this.resources.graphics, this.resources.graphics.getColor());
		      this.resources.graphics.setColor( 0xFFFF6C );
		     this.resources.drawString(msgString , centerX , baseY , this.resources.graphics, this.resources.graphics.getColor());
		     
		      
		    }else if ( this.state == 0 && this.levelId >= 6 ) {
		      msgString = this.resources.readString(  99 );
		     hudLabel = this.resources.loadTextLines( 103, labelString ) ;
		      if ( this.levelId == 7 ){
		    	  msgString = this.resources.readString( 100);
		       hudLabel = this.resources.loadTextLines( 104 , labelString);
		      }
		      if ( this.levelId == 8 ){
		    	  msgString = this.resources.readString(101 );
		    	  hudLabel = this.resources.loadTextLines(105 , labelString);
		      }
		      if ( this.levelId == 9 ){
		    	  msgString = this.resources.readString( 102 );
		       hudLabel = this.resources.loadTextLines( 106 , labelString);
		      }
		      int totalTextHeight = ( 2 + fontSize * hudLabel.length ) / 2;
		      int baseY = 64 - totalTextHeight;
		      int centerX = this.resources.screenWidth / 2 - this.font.stringWidth( msgString ) / 2;
		      this.resources.graphics.setColor( 0 );
		    this.resources.drawString(msgString , centerX , baseY + 1, this.resources.graphics, this.resources.graphics.getColor());
		    this.resources.graphics.setColor( 0xFFFF6C );
		    this.resources.drawString(msgString , centerX , baseY , this.resources.graphics, this.resources.graphics.getColor());
		      
		    }else if ( this.state == this.STATE_HURT ){
		    	 hudLabel = this.resources.loadTextLines( 123 , labelString);
		    }else if ( this.state == this.STATE_FALL ){
		      if ( this.endedOnHit ){
		        hudLabel = this.resources.loadTextLines( 131, labelString) ;
		      }else{
		        hudLabel = this.resources.loadTextLines( 124 , labelString);
		      }
		    }else if ( this.state == this.STATE_JUMP ){
		      hudLabel = this.resources.loadTextLines( 109, labelString);
		      if ( this.levelId == 3 ){
		       hudLabel = this.resources.loadTextLines( 112, labelString) ;
		      }
		      if ( this.levelId == 4 ){
		       hudLabel = this.resources.loadTextLines( 114 , labelString);
		      }
		      if ( this.levelId == 5 ){
		       hudLabel = this.resources.loadTextLines( 116, labelString) ;
		      }
		    }else if ( this.state == this.STATE_LAND ){
		    	hudLabel = this.resources.loadTextLines( 128, labelString );
		    }else if ( this.state == this.STATE_WIN ){
		    	 hudLabel = this.resources.loadTextLines( 107, labelString );
		    }
		    
		    if ( hudLabel == null ){
		      return;
		    }
		    int textY = 64 - fontSize * ( hudLabel.length ) / 2;
		    if(this.state == this.STATE_LAND || this.state ==this.STATE_WIN ) {
		    	textY = this.resources.screenHeight/2 - (2 * fontSize) ;
		    }
		    for ( int i = 0 ; i < hudLabel.length ; i++ ){
		      int centerX = this.resources.screenWidth / 2 - this.font.stringWidth(hudLabel[ i ]) / 2;
		     this.resources.graphics.setColor( 0 );
		     this.resources.drawString(hudLabel[ i ] , centerX + 1 , textY + ( i + 2 ) * fontSize + 1, this.resources.graphics, this.resources.graphics.getColor());
		     this.resources.graphics.setColor( 0xFFFF6C );
		    this.resources.drawString(hudLabel[ i ] , centerX , textY + ( i + 2 ) * fontSize + 1, this.resources.graphics, this.resources.graphics.getColor());
		    }
		  }
		  
		  
		  public void drawPlayer(){
		    if ( this.paused )
		    {
		      return;
		    }
		    int dx = 0;
		    int dy = 0;
		    if ( this.moveMode != 0 )
		    {
		      if ( this.moveMode == 1 ){
		        if ( !this.facingLeft ){
		          if ( this.animIndex == 0 ){
		            dx = -3;
		            dy = 2;
		          }else{
		            dx = -1;
		          }
		        }
		      }else if ( this.facingLeft ){
		        if ( this.animIndex == 1 ){
		          dx = -2;
		          dy = -2;
		        }else{
		          dx = -1;
		        }
		      }else{
		        dx = 1;
		    	dy = 2;
		      }
		      dy += this.yOffset;
		    }
		    this.currentSprite.draw(this.posX - this.currentSprite.frameWidth / 2 - this.cameraX + dx, this.posY - this.currentSprite.frameHeight / 2 - this.cameraY + dy, this.animIndex, this.facingLeft ? 1 : 0);
		  }

		  public void drawLayer( int s , boolean b ){
		    int i = 0;
		    if ( s == 1 ){
		      if ( this.levelId == 2 || this.levelId == 3 || this.levelId == 7 ){
		        if ( this.obstacles[ 0 ] != null ){
		          this.obstacles[ 0 ].paintEffects(this.resources.graphics);
		        }
		      }
		    }
		    for ( i = 0 ; i < this.laneCount ; i++ )
		    {
		      this.lanes[ i ].update( s , b );
		    }
		    if ( s != 1 || this.variant != 2 ){
		      return;
		    }
		    for ( i = 0 ; i < 12 ; i++ ){
		      if ( this.bullets[ i ].active ){
		    	  this.bullets[ i ].paint(this.resources.graphics, false);
		      }
		    }
		  }
		  
		  public void openMenu() {
		    if ( this.state == this.STATE_LAND || this.state == this.STATE_WIN){
		      return;
		    }
		    this.resources.prevAction = 0;
		    this.resources.clearKeys();
		    this.menuOpen = true;
		    this.savedState = this.state;
		    this.state = this.STATE_LAND;
		  }
}
