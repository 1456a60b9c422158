/*
 * Provides the heads-up display and shared sprite state for seven mini-game modes (0 to 6) drawn
 * on a GameCanvas. init must run first: it stores the mode, loads that mode's images, fills that
 * mode's arrays and positions, and calls updateLayout, which re-derives sizes and bobbing offsets
 * from the screen each time it runs. drawOverlay then paints the time bar, the energy bar in mode
 * 6 and a score-out-of-goal counter, using drawDigit for each glyph. drawCharacter draws the car
 * sprite with its shadow and wheels and counts down the wheel and spin timers; it returns the
 * horizontal shake it applied.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceHud
{

	/**
	 * Values stored in phase: init resets it to STATE_INIT, and drawCharacter freezes the car
	 * frame on STATE_END.
	 */
	private static final byte STATE_INIT = 0;
	private static final byte STATE_CRASH = 1;
	private static final byte STATE_END = 3;
	
	/**
	 * Sets the fixed HUD palette; holeColor copies bgColor, so holes are painted in the background
	 * colour.
	 */
	public RaceHud( GameCanvas canvas )
	{
		this.canvas = canvas;
		
		this.bgColor = 0x306050;
		this.timeBarColor = 0xF8A808;
		this.timeBarLightColor = 0xF4FFAA;
		this.timeBarEdgeColor = 0xF88808;
		this.energyBarColor = 0xFF5050;
		this.energyBarEdgeColor = 0x910000;
		this.energyBarLightColor = 0xFFBBBB;
		this.raiderColor = 0xAA22CC;
		this.holeColor = this.bgColor;
		 this.lightGrayColor = 0xBBBBBB;
		this.greenColor = 0x00FF00;
		this.redColor = 0xFF0000;
		this.grayColor = 0x444444;
		
	}

	/**
	 * Accepts exactly the mode numbers 0 to 6, which are the ones init has a setup branch for.
	 */
	public static final boolean isKnownMode( int mode )
	{
		if( mode == 0 ) return true;
		if( mode == 1 ) return true;
		if( mode == 2 ) return true;
		if( mode == 3 ) return true;
		if( mode == 4 ) return true;
		if( mode == 5 ) return true;
		if( mode == 6 ) return true;
		return false;
	}
	
	/**
	 * Resets shared timers, then runs the single branch for the given mode; difficulty 0 is the
	 * easier setting in every branch, giving more time or a smaller goal. Returns true once setup
	 * finishes.
	 */
	public final boolean init( int mode, int difficulty )
	{ 
		this.mode = mode;
		// Every mode except 0 loads the car, shadow and wheel sprites, and the later branches read
		// carImage dimensions, so they depend on this load.
		if( this.mode != 0 )
		{
			carImage = canvas.loadImage( "FH" );
			shadowImage = canvas.loadImage( "FB" );
			wheelImage = canvas.loadImage( "FE" );
		}
		digitsImage = canvas.loadImage( "D" );
		// Without a digit strip the cell size falls back to the width of "W" in the small font;
		// otherwise the strip is 13 equal cells stacked vertically.
		if( digitsImage == null ) 
		{
			digitWidth = canvas.textWidth( "W", 0, true ); 
			digitHeight = canvas.smallFontHeight;
		}
		else
		{
			digitWidth = digitsImage.getWidth();
			digitHeight = digitsImage.getHeight() / 13;
		}
		
		phase = STATE_INIT;
		actionTimer = 0;
		frameCounter = 0;
		wheelTimer = 0;
		// A spinTimer of -1 means no spin is running; drawCharacter only counts it down while it
		// differs from -1.
		spinTimer = -1;
		hitState = 0;
		shakeTimer = -1;
		shakeDelay = 40 + canvas.random( 50 );
		
		bobAngle = 0;
		
		if( mode == 6 )
		{
			pitImage = canvas.loadImage( "PH" );
			driveImage = canvas.loadImage( "DR" );
			// Timer budgets are given in tens: difficulty 0 gives 1400 and otherwise 2800, and the
			// same value becomes the maximum that the time bar scales against.
			timeLeft = (difficulty == 0 ? 140 : 280) * 10;
			maxTimeLimit = timeLeft ;
			hitState = STATE_CRASH;
			
			targetW = carImage.getWidth();
			targetH = carImage.getHeight() >> 1;
			// The sizes are trimmed in pixels first and then shifted, so they end up in the same
			// quarter-pixel units as fieldWidth and fieldHeight.
			targetW -= 12; targetH -= 8;
			targetW <<= 2; targetH <<= 2;
			
			enemyWidth = driveImage.getWidth() << 2;
			enemyHeight = driveImage.getHeight() << 2;
					
			hudHeight = (digitHeight << 1) + 1;
			// updateLayout must run after hudHeight is set and before the centring below, because
			// it sets fieldWidth and fieldHeight for mode 6.
			updateLayout();
			playerW = pitImage.getWidth() << 2; playerH = (pitImage.getHeight() + 2) << 2;
			// The shift binds looser than the minus, so this is (fieldWidth - playerW) >> 1, centring
			// the sprite in the same quarter-pixel units as fieldWidth.
			playerX = fieldWidth - playerW >> 1; playerY = fieldHeight - playerH >> 1;
			targetX = fieldWidth - targetW >> 1; targetY = fieldHeight - targetH >> 1;
			enemyX = fieldWidth - enemyWidth >> 1; enemyY = fieldHeight - enemyHeight >> 1;
			
			// random non-zero steps, wider range on larger screens
			do
			{
				if( canvas.width > 220 )
				{
					targetVelX = canvas.random( 17 ) - 8; targetVelY = canvas.random( 17 ) - 8;
				}
				else if( canvas.width > 170 )
				{
					targetVelX = canvas.random( 15 ) - 7; targetVelY = canvas.random( 15 ) - 7;
				}
				else
				{
					targetVelX = canvas.random( 9 ) - 4; targetVelY = canvas.random( 9 ) - 4;
				}
			} while( targetVelX == 0 && targetVelY == 0 );
			do
			{
				if( canvas.width > 220 )
				{
					enemyVelX = canvas.random( 17 ) - 8; enemyVelY = canvas.random( 17 ) - 8;
				}
				else if( canvas.width > 170 )
				{
					enemyVelX = canvas.random( 13 ) - 6; enemyVelY = canvas.random( 13 ) - 6;
				}
				else
				{
					enemyVelX = canvas.random( 9 ) - 4; enemyVelY = canvas.random( 9 ) - 4;
				}
			} while( enemyVelX == 0 && enemyVelY == 0 );
			targetVelX <<= 1; targetVelY <<= 1;
			enemyVelX <<= 1; enemyVelY <<= 1;

			playerVelX = 0;
			playerVelY = 0;
			
			energy = 800;
			maxEnergy = 800;
			drainDelay = 300;
			charge = 10;
			
		}
		else if( mode == 2 )
		{
			dropColors = new int[ 3 ];
			dropColors[ 0 ] = 0xFFFF00;
			dropColors[ 1 ] = 0xFF0000;
			dropColors[ 2 ] = 0x0000FF;
			// timeLeft is six rule periods, e.g. 3600 on difficulty 0.
			rulePeriod = difficulty == 0 ? 600 : 500;
			timeLeft = rulePeriod * 6;
			maxTimeLimit = timeLeft;
			// scoreGoal is 12 on difficulty 0 and 22 otherwise; totals above 9 make paint draw
			// two digits.
			scoreGoal = difficulty == 0 ? 2 + 10 : 2 + 20;
			score = 0;
			pauseMode = 0;
			
			hudHeight = digitHeight + 3;
			
			// Car sizes here are in quarter-pixel units: the full width times 4, and half the
			// image height times 4.
			carWidth = carImage.getWidth() << 2;
			carHeight = carImage.getHeight() << 1;
			dropW = 40;
			dropH = 40;
			
			updateLayout();

			// Places the catcher at the right edge, in quarter pixels, less the car width and 8
			// more units (2 pixels).
			catcherX = (canvas.width << 2) - carWidth - 8;

			catcherVel = 0;
			
			dropCount = 9;
			dropX = new int[ dropCount ];
			dropY = new int[ dropCount ];
			dropSpeed = new int[ dropCount ];
			dropKind = new byte[ dropCount ];
		}
		else if( mode == 4 )
		{
			finishImage = canvas.loadImage( "F" );
			finishWideImage = canvas.loadImage( "FW" );
			timeLeft = (difficulty == 0 ? 160 : 320) * 10;
			maxTimeLimit = timeLeft;
			
			updateLayout();
			
			labelW = carImage.getWidth(); labelH = carImage.getHeight() >> 1;
			raiderX = new int[9];
			raiderY = new int[9];
			raiderDir = new byte[9];
			raiderVX = new int[9];
			raiderVY = new int[9];
			finishW = finishImage.getWidth(); finishH = finishImage.getHeight();
			hudHeight = digitHeight + 3;
			grabStep = -1;
			grabSlot = -1;
			grabbed = false;
			
			// speed is 8.8 fixed point relative to a 240-pixel-wide screen: a width of 240 gives
			// 256, one pixel per step.
			int speed = canvas.width << 8 ;
			speed /= 240;
			
			// The nine raiders cover a 3x3 grid of directions: slots 0 to 2 move down, 6 to 8 move
			// up, column 0 moves right and column 2 moves left, so slot 4 has zero velocity.
			// Vertical speed is scaled by the play-area aspect ratio so diagonals follow the
			// screen corners. Each raider starts far off screen at x = -1000000.
			for( byte i = 0 ; i < 9; i++ )
			{
				raiderX[ i ] = -1000000;
				raiderDir[ i ] = 0;
				if( i < 3 )
				{
					raiderVY[ i ] = speed * (canvas.height - hudHeight) / canvas.width;
				}
				else if( i > 5 )
				{
					raiderVY[ i ] = -speed * (canvas.height - hudHeight) / canvas.width;
				}
				else
				{
					raiderVY[ i ] = 0;
				}
				if( i % 3 == 0 )
				{
					raiderVX[ i ] = speed;
				}
				else if( i % 3 == 2 )
				{
					raiderVX[ i ] = -speed;
				}
				else
				{
					raiderVX[i] = 0;
				}
			}
		}
		else if( mode == 5 )
		{
			// The goal is cast to byte; 12 or 28 fits easily.
			scoreGoal = (byte) (difficulty == 0 ? 2 + 10 : 2 + 26);
			score = 0;
			timeLeft = (difficulty == 0 ? 140 : 180) * 10;
			maxTimeLimit = timeLeft;
			
			slotPosX = new int[9];
			slotPosY = new int[9];
			popWait = new byte[9];
			popHitTimer = new byte[9];
			popVisible = new boolean[9];
			popHeight = new int[9];
			popSpeed = new byte[9];
			
			hudHeight = digitHeight + 3;
			
			// updateLayout writes slotPosX and slotPosY, so it must follow the array allocation
			// above.
			updateLayout();
			
			for( byte i = 0 ; i < 9; i++ )
			{
				popWait[ i ] = 0;
				// A popHitTimer of -1 marks a slot that has not been hit.
				popHitTimer[ i ] = -1;
				popVisible[ i ] = false;
			}
			wave = 0;
			missed = false;
			
			// Like the other branches, the car frame uses half the image height, since the body
			// and the frame rows share one image.
			carFrameW = carImage.getWidth(); carFrameH = carImage.getHeight() >> 1;
		}
		else if( mode == 1 )
		{
			this.bonusImage = canvas.loadImage( "B" );
			rowCount = (byte) (difficulty == 0 ? 6 : 10);
			// Small screens drop a quarter of the rows, so 10 becomes 8 and 6 becomes 5; scoreGoal
			// is derived after this so it follows the reduced count.
			if( canvas.height <= 160 ) rowCount -= rowCount >> 2;
			scoreGoal = (byte) ((rowCount >> 1) + 2);
			rowTime = 0;
			rowKey = new int[ rowCount ];
			rowHeight = new int[ rowCount ];
			rowState = new byte[ rowCount ];
			hudHeight = digitHeight + 3;
			updateLayout();
			barX = 10;
			// spaceLeft is the screen height minus twice the HUD height and a 2-pixel gap between
			// adjacent rows. For example, with height 208, hudHeight 13 and 6 rows it is 208 - 26
			// - 10 = 172.
			int spaceLeft = canvas.height - (hudHeight << 1) - ((rowCount - 1) << 1);
			System.out.println( "left: " + spaceLeft );
			int minW = digitHeight;
			for( byte i = 0 ; i < rowCount; i++ )
			{
				rowHeight[ i ] = minW;
			}
			// After each row receives digitHeight, the remainder is spread out: with digitHeight
			// 10 and 6 rows, 172 - 60 = 112 is left.
			minW = spaceLeft - minW*rowCount;
			System.out.println( "left bez minH: " + minW );
			// Each row but the last takes a random extra bounded by half of what remains, and that
			// extra is subtracted; the loop stops once nothing is left, and the last row absorbs
			// any remainder.
			for( byte i = 0; i < rowCount - 1 ; i++ )
			{
				rowHeight[ i ] += canvas.random( minW >> 1 );
				minW -= rowHeight[ i ] - digitHeight;
				if( minW <= 0 ) break;
			}
			if( minW > 0 ) rowHeight[rowCount - 1] += minW;
			// Ten random swaps shuffle the heights, so the largest share does not always land on
			// the earliest rows.
			for( byte i = 0 ; i < 10; i++ )
			{
				int a = canvas.random( rowCount );
				int b = canvas.random( rowCount );
				int temp = rowHeight[a];
				rowHeight[a] = rowHeight[b];
				rowHeight[b] = temp;
			}
			for( byte i = 0; i < rowCount; i++ )
			{
				rowKey[ i ] = canvas.random( 10 );
				rowState[ i ] = 0;
			}
			
			timeLeft = 0;
			score = 0;
			
			noteIndex = 0;
		}
		else if( mode == 0 )
		{
			slotTotal = 10;
			leftBoxX = new short[slotTotal]; leftBoxY = new short[slotTotal]; rightBoxX = new short[slotTotal]; rightBoxY = new short[slotTotal];
			boxLinked = new boolean[slotTotal]; 
			
			hudHeight = digitHeight + 3;
			
			// updateLayout sets boxWidth, which the box x positions below subtract, so it must run
			// first.
			updateLayout();
			
			// The used flags keep the ten vertical row indices distinct on each side, so every row
			// holds one left box and one right box. Row index r maps to hudHeight + 3 + (height -
			// hudHeight - 3) * r / 10; with height 208 and hudHeight 13, r = 5 gives 16 + 96 =
			// 112.
			boolean[] used = new boolean[10];
			for( byte i = 0 ; i < slotTotal; i++ )
			{
				leftBoxX[i] = (short) (5 + canvas.random( 10 ) * ((canvas.width >> 1) - boxWidth - 5) / 10);
				do
				{
					leftBoxY[i] = (short) canvas.random( 10 );
				} while( used[leftBoxY[i]] );
				used[leftBoxY[i]]= true;
				leftBoxY[i] = (short) (hudHeight + 3 + (canvas.height - hudHeight - 3) * leftBoxY[i] / 10);
			}
			for( byte i = 0 ; i < slotTotal; i++ ) used[i] = false;
			for( byte i = 0; i < slotTotal; i++ )
			{
				rightBoxX[i] = (short) ((canvas.width >> 1) + canvas.random( 10 ) * ((canvas.width >> 1) - boxWidth - digitWidth) / 10);
				do
				{
					rightBoxY[i] = (short) canvas.random( 10 );
				} while( used[rightBoxY[i]] );
				used[rightBoxY[i]]= true;
				rightBoxY[i] = (short) (hudHeight + 3 + (canvas.height - hudHeight - 3) * rightBoxY[i] / 10);
			}
			targetSlot = (byte) canvas.random( slotTotal );
			pickedIndex = -1;
			
			timeLeft =  difficulty == 0 ? 1400 : 1100;
			maxTimeLimit = timeLeft;
			// Ten random swaps reorder the shared palette, which keeps its order from any earlier
			// init.
			for( byte i = 0 ; i < 10; i++ )
			{
				int a = canvas.random( 10 );
				int b = canvas.random( 10 );
				int temp = palette[ a ];
				palette[ a ] = palette[ b ];
				palette[ b ] = temp;
			}
		}
		else if( mode == 3 )
		{
			repairImage = canvas.loadImage( "R" );

			obstacleCount = (byte) (difficulty == 0 ? 2 : 3);
			// obstacleBaseSpeed scales with screen width relative to 240, computed in 8.8 fixed
			// point: at a width of 176, 7 becomes 5.
			obstacleBaseSpeed = (byte) ((difficulty == 0 ? 3 : 7) * (canvas.width << 8) / 240 >> 8);
			
			obstacleX = new int[ obstacleCount ];
			obstacleY = new int[ obstacleCount ];
			obstacleSpeed = new int[ obstacleCount ];
			obstaclePhase = new int[ obstacleCount ];
			hopHeight = new byte[ obstacleCount ];
			
			hudHeight = digitHeight + 3;
			
			// Sizes in this mode are 8.8 fixed point: the body is the full image width and half
			// its height, each times 256.
			bodyW = carImage.getWidth() << 8; bodyH = carImage.getHeight() << 7;
			
			if( repairImage != null )
			{
				obstacleWidth = repairImage.getWidth() << 8; obstacleHeight = repairImage.getHeight() << 8;
			}
			else
			{
				// Without a repair image the obstacle falls back to 10 by 10 pixels in 8.8 units.
				obstacleWidth = 2560; obstacleHeight = 2560;
			}
			
			for( byte i = 0 ; i < obstacleCount; i++ ) obstacleX[ i ] = -1000000;
			// The shift binds looser than the minus, so the first term is (width - 1) << 8;
			// runnerX and runnerY are the furthest 8.8 fixed-point origin that keeps the body on
			// screen.
			runnerX = (canvas.width - 1 << 8) - bodyW; runnerY = (canvas.height << 8) - bodyH;
			
			timeLeft = (difficulty == 0 ? 150 : 400) * 10;
			maxTimeLimit = timeLeft;
			
			runnerVel = 0; jumpAngle = 0;
			jumping = false;
		}
		return true;
	}
	
	// true when the key flag belonging to the given digit is set
	boolean isKeyPressed( int digit )
	{
		// Java precedence makes each term keyNPressed & (digit == N), a boolean AND, so this is true
		// when keyNPressed is set and digit equals N; exactly one term can have a true comparison.
		if( canvas.key0Pressed & digit == 0 |
		canvas.key1Pressed & digit == 1 |
		canvas.key2Pressed & digit == 2 |
		canvas.key3Pressed & digit == 3 |
		canvas.key4Pressed & digit == 4 |
		canvas.key5Pressed & digit == 5 |
		canvas.key6Pressed & digit == 6 |
		canvas.key7Pressed & digit == 7 |
		canvas.key8Pressed & digit == 8 |
		canvas.key9Pressed & digit == 9 ) return true;
		else return false;
	}
	
	/**
	 * Increments frameCounter on every call and recomputes only the values for the current mode.
	 * Modes 2 and 4 also advance bobAngle while phase is 0, so calling this once per frame drives
	 * their bobbing.
	 */
	void updateLayout()
	{
		frameCounter++;
		if( mode == 6 )
		{
			fieldHeight = canvas.height << 2; fieldWidth = canvas.width << 2;
		}
		
		if( mode == 2 )
		{
			// The shift binds looser than the minus, so the shadow height is subtracted before
			// scaling by 4; bobAngle only advances while phase is 0, so the bob freezes in other
			// phases.
			catcherY = (canvas.height - shadowImage.getHeight() << 2) - (carHeight >> 4) * 13 + 24;
			bobOffset = GameCanvas.sin( bobAngle ) >> 4;
			catcherY += bobOffset;
			if( phase == 0 ) bobAngle += 4;
		}
		if( mode == 4 )
		{
			labelX = (canvas.width >> 1) - (labelW >> 1); labelY = hudHeight + ((canvas.height - hudHeight ) >> 1) - (labelH >> 1) - 5;
			bobOffset = GameCanvas.sin( bobAngle ) >> 6;
			labelY += bobOffset;
			if( phase == 0 ) bobAngle += 4;
			
			// 150/128 of half labelX gives the horizontal step; reachY applies the play-area
			// aspect ratio to it.
			reachX = ((labelX >> 1) * 150) >> 7;
			// Worked example: labelX 100 gives reachX = (50 * 150) >> 7 = 58; with height 208,
			// hudHeight 13 and width 240, reachY = (14848 * 195 / 240) >> 8 = 47.
			reachY =  ((reachX << 8) * (canvas.height - hudHeight) /canvas.width) >> 8;
		}
		if( mode == 5 )
		{
			// The grid is three columns by three rows, with the gap between slots equal to the
			// slot height. At width 240, spaceX is 5 and slotWidth is 70, so the columns start at
			// 5, 85 and 165. With height 208 and hudHeight 13, gridTop is 19 and spaceY is 29, so
			// the rows start at 48, 106 and 164.
			gridTop = hudHeight + (hudHeight >> 1);
			int spaceX = (canvas.width / 3) >> 4;
			int spaceY = (canvas.height - gridTop - (hudHeight >> 1)) / 6 - 1;
			slotWidth = (canvas.width / 3) - (spaceX << 1);
			slotHeight = spaceY;
			for( byte i = 0; i < 9 ; i++ )
			{
				slotPosX[ i ] = spaceX + (slotWidth + (spaceX << 1)) * (i % 3);
				slotPosY[ i ] = gridTop + spaceY + (slotHeight + spaceY) * (i / 3);
			}
		}
		if( mode == 1 )
		{
			// The bar width scales 20 pixels on a 240-pixel screen in proportion to the actual
			// width.
			barWidth = 20 * canvas.width / 240;
		}
		if( mode == 0 )
		{
			boxHeight = 10;
			boxWidth = boxHeight;
		}
	}
	
	/**
	 * Digit 10 draws the slash. With the image strip, the clip shows one cell and the strip is
	 * shifted up by d cells; the slash and the narrow 1 are nudged right by 2 and 4 pixels to
	 * centre them in the cell.
	 */
	void drawDigit( Graphics g, int d, int x, int y )
	{
		if( digitsImage == null )
		{
			canvas.drawText( g, d == 10 ? "/" : String.valueOf( d ), x, y, -1, 0, 0, 0 );
		}
		else
		{
			y++;
			if( d == 10 ) x += 2;
			else if( d== 1 ) x+=4;
			g.setClip( x, y, digitWidth, digitHeight );
			g.drawImage( digitsImage, x, y - digitHeight * d, Graphics.LEFT | Graphics.TOP );
		}
	}
	

	/**
	 * Every mode except 1 gets a time bar whose width is proportional to the time left; e.g. width
	 * 240 with 700 of 1400 remaining fills 120 pixels. Mode 6 halves the bar height and stacks the
	 * energy bar below it.
	 */
	void drawOverlay( Graphics g )
	{
		int rectY = 0;
		if( mode != 1 )
		{
			g.setColor( bgColor ); 
			g.fillRect( 0, 0, canvas.width, hudHeight ); 
			// maxTimeLimit must be non-zero here; mode 1 never reaches this line and sets
			// timeLeft to 0 without setting a maximum.
			final int w = canvas.width * timeLeft / maxTimeLimit;
			int h = mode == 6 ? (hudHeight >> 1) : (hudHeight - 1);
			g.setColor( timeBarColor );
			g.fillRect( 0, rectY, w, h );
			g.setColor( timeBarEdgeColor );
			g.drawRect( 0, rectY, w - 1, h - 1 );
			// The highlight rectangle is drawn at the outline's coordinates but clipped one pixel
			// short, so only its top and left edges replace the edge colour, leaving a bevel.
			g.setClip( 0, rectY, w - 1, h - 1 );
			g.setColor( timeBarLightColor );
			g.drawRect( 0, rectY, w - 1, h - 1 );
			if( mode == 6 ) 
			{
				g.setClip( 0, 0, canvas.width, canvas.height );
				rectY += h;
				int energyW = canvas.width * energy / maxEnergy;
				// Below a third of full energy the bar switches colour whenever the low bits of
				// timeLeft are under 8, so it blinks as time counts down.
				if( energyW < canvas.width / 3 && (timeLeft & 15 ) < 8 ) g.setColor( 0xEE0000 );
				else g.setColor( energyBarColor );
				g.fillRect( 0, rectY, energyW, h );
				
				energyW--;
				h--;
				g.setColor( energyBarEdgeColor );
				g.drawRect( 0, rectY, energyW, h );
				g.setClip( 0, rectY, energyW, h );
				g.setColor( energyBarLightColor );
				g.drawRect( 0, rectY, energyW, h );
				// rectY is rewound by the drawn bar height plus one, returning to the top for the
				// score counter below.
				rectY -= h + 1;
			}
		}
		
		if( mode == 2 || mode == 1 || mode == 5 )
		{
			if( mode == 1 )
			{
				rectY = 0;
				g.setColor( bgColor ); 
				g.fillRect( 0, rectY, canvas.width, hudHeight ); 
			}
			int outLength = 3;//kolo X kol
			// Each two-digit number widens the centred text by one digit cell.
			if( score > 9 ) outLength += 1;
			if( scoreGoal > 9 ) outLength += 1;
	
			// Centres the "score/goal" text. For example, score 12 and goal 22 need 5 cells, so
			// the text starts at (width - 5 * digitWidth) / 2.
			int numberX = canvas.width - outLength * digitWidth;
			numberX >>= 1;
			rectY++;
			
			if( score > 9 )
			{
				drawDigit( g, score / 10, numberX, rectY );
				numberX += digitWidth;
			}
				drawDigit( g, score % 10, numberX, rectY );
				numberX += digitWidth;
			
			drawDigit( g, 10, numberX, rectY ); //slash
			numberX += digitWidth;
			if( scoreGoal > 9 )
			{
				drawDigit( g, scoreGoal / 10, numberX, rectY );
				numberX += digitWidth;
			}
			drawDigit( g, scoreGoal % 10, numberX, rectY );
		}
	}
	
	/**
	 * Timers only advance when canvas.screen is 50, so paused or other screens freeze the
	 * animation. While spinTimer counts down to -1, the car first jitters by 2 pixels with a
	 * 4-tick swing, then by 5 pixels with a 2-tick swing once spinTimer is 38 or less, and below
	 * 11 it disappears on alternate 2-tick phases. A hidden car returns -100000 and draws nothing.
	 */
	int drawCharacter( Graphics g, int x, int y, int dx, int frame, boolean wheels, int shadowDx, int shadowDy, int clipY )
	{
		boolean hide = false;
		final int sidePeriod = 4;
		final int crashBlinkDuration = 10;
		if( canvas.screen == 50 )
		{
			if( wheelTimer >= 0) wheelTimer--;
			
			if( spinTimer != -1 )
			{
				spinTimer--;
				if( spinTimer > crashBlinkDuration * sidePeriod - 2 )
				{
					if( (spinTimer & 0x7) < sidePeriod ) dx = -2; else dx = 2;
				}
				else if( spinTimer > crashBlinkDuration )
				{
					if( (spinTimer & 3) < sidePeriod / 2 ) dx = -5; else dx = 5;
				}
				else
				{
					if( (spinTimer & 3) < sidePeriod / 2 ) hide = true;
				}
			}
		}
		if( hide ) return (dx = -100000);
		if( phase == RaceHud.STATE_END && mode != 2 ) frame = 0;
		// The shadow is centred under the car's unshifted x and sits 13/32 of the car height
		// lower, so jitter moves only the car and not its shadow.
		if( wheels ) g.drawImage( shadowImage, x - (shadowImage.getWidth() - carImage.getWidth() >> 1) + shadowDx, y + 
		(carImage.getHeight() >> 5) * 13 + shadowDy, Graphics.LEFT | Graphics.TOP );

		x += dx;
		// The car image holds quarter-height rows: the top row is drawn at y, and the row frame +
		// 1 is shown through a clip one quarter lower. clipY, when not -1, cuts each part off at
		// that screen line.
		int height = carImage.getHeight() >> 2;
		if( clipY != -1 && height + y > clipY ) height = clipY - y;
		if( height > 0 )
		{
			g.setClip( x, y,
			carImage.getWidth(), height );
			g.drawImage( carImage, x, y, Graphics.LEFT | Graphics.TOP );
			
			height = carImage.getHeight() >> 2;
			if( clipY != -1 && (height << 1) + y > clipY ) height = clipY - y - height;
			if( height > 0 )
			{
				g.setClip( x, y + (carImage.getHeight() >> 2),
				carImage.getWidth(), height );
				g.drawImage( carImage, x, y - (carImage.getHeight() >> 2) * frame,
				Graphics.LEFT | Graphics.TOP );
			}
		}
		// Wheels are skipped when there is no wheel image or wheelTimer has run below -1; the
		// frame row comes from (4 - wheelTimer) / 2.
		if( wheelTimer < -1 || wheelImage == null ) return dx;
		final int wheelLeftX = x + 9;
		final int wheelTopY =  y + 19;
		height = wheelImage.getHeight() >> 1;
		if( clipY != -1 && height + wheelTopY > clipY ) height = clipY - wheelTopY;
		if( height > 0 )
		{
			g.setClip( wheelLeftX, wheelTopY, wheelImage.getWidth(), height );
			g.drawImage( wheelImage, wheelLeftX,
			wheelTopY - (wheelImage.getHeight() >> 1) * ((4 - wheelTimer) >> 1), Graphics.LEFT | Graphics.TOP );
		}
		// The returned dx is the horizontal offset actually applied, so callers can shift anything
		// drawn with the car.
		return dx;
	}
	
	GameCanvas canvas;

	int mode;
	
	public int phase;
	int timeLeft;

	private int maxTimeLimit;
	 byte phaseTimer;

	/**
	 * The sprites are loaded per mode in init; a mode reads only the ones its own branch or the
	 * shared car load provided.
	 */
	Image carImage, shadowImage, wheelImage, finishImage, finishWideImage, repairImage, pitImage, driveImage, bonusImage;
	private Image digitsImage;
	 byte actionTimer;
	int frameCounter, spawnTimer;
	 byte wheelTimer, spinTimer;
	 byte hitState;
	int shakeDelay;
	int shakeTimer;
	int digitHeight, digitWidth;
	public int hudHeight;
	int bgColor;
	private int timeBarColor;
	private int timeBarLightColor; 
	private int timeBarEdgeColor;
	int bobAngle;

	int bobOffset;
	public int score;

	public int scoreGoal;

	/**
	 * Mode 6 positions and sizes, in quarter-pixel units.
	 */
	int playerX, playerY, playerVelX, playerVelY, playerW, playerH, targetX, targetY, targetVelX, targetVelY,
	 targetW, targetH, enemyX, enemyY, enemyVelX, enemyVelY, enemyWidth, enemyHeight;
	 /**
	  * Mode 6 energy values: drawOverlay scales the energy bar by energy / maxEnergy.
	  */
	 byte charge;
	int drainDelay;
	private int energyBarColor, energyBarEdgeColor, energyBarLightColor;
	int catcherX, catcherY, carWidth, energy, maxEnergy; private int carHeight;
	
	int catcherVel, dropW, dropH, labelX, labelY;
	
	byte dropCount;
	/**
	 * Mode 2 falling drops are stored in parallel arrays of dropCount entries.
	 */
	int[] dropX; int[] dropY; int[] dropSpeed; byte[] dropKind; byte rule; int rulePeriod, pauseMode;
	int[] dropColors;
	int fieldWidth, fieldHeight;

	int labelW, labelH; int finishW, finishH;
	/**
	 * Mode 4 raiders are stored in parallel arrays of nine entries, indexed by the direction slot
	 * set in init.
	 */
	int[] raiderX; int[] raiderY; byte[] raiderDir; int[] raiderVX; int[] raiderVY;
	boolean grabbed;
	byte grabSlot, grabStep; int reachX, reachY;
	int raiderColor;
	
	int[] slotPosX, slotPosY;
	int slotWidth, slotHeight;
	
	int carFrameW, carFrameH;
	boolean[] popVisible;
	int[] popHeight;
	
	int holeColor, lightGrayColor, greenColor, redColor, grayColor;
	byte rowCount;
	int[] rowKey;
	int[] rowHeight;
	byte[] rowState; byte noteIndex; int rowTime, barWidth;
	int barX;
	
 
	byte slotTotal;
	/**
	 * Ten colours, reordered in place by mode 0 of init.
	 */
	int[] palette = { 0xFF0000, 0xC000, 0xFF, 0xFFFF, 0xFF00FF, 0xFFFF00, 0xFF8000, 0x8000C0, 0x808080, 0xFFFFFF };
	int boxWidth, boxHeight;
	short[] leftBoxX, leftBoxY, rightBoxX, rightBoxY;
	boolean[] boxLinked;
	byte popSpeed[], popHitTimer[], popWait[];
	boolean missed; int wave; private int gridTop;
	byte targetSlot, pickedIndex;
	/**
	 * Mode 3 runner position, in 8.8 fixed point.
	 */
	int runnerX, runnerY;
	int runnerVel, jumpAngle; boolean jumping;
	 
	boolean  grabbing;
	/**
	 * Mode 3 sizes and obstacles: sizes are in 8.8 fixed point and the arrays hold obstacleCount
	 * entries.
	 */
	int bodyW, bodyH, obstacleWidth, obstacleHeight, obstacleX[], obstacleY[], obstacleSpeed[], obstaclePhase[];
	byte obstacleBaseSpeed, obstacleCount, hopHeight[];
	
}
