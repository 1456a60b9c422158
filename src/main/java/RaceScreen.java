import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;

/**
 * Race screen: loads assets in steps, runs the phase machine (0 wait for start, 1 countdown, 2
 * race, 3 time out, 4 finish) and draws the HUD.
 */
public final class RaceScreen
{

	// Reference to the game canvas
	private GameCanvas gameView;

	// Viewport
	private int width;
	private int height;

	// Race renderer
	public RaceRenderer car;

	// Slots and colors
	private int slotCount;
	private int selectedSlot;
	int[] playerSlots;

	private int lapTotal;

	// Pick-up panel resources
	SpriteAnimation powerUpSprites;
	Image roadTile;
	Image energyBar;
	Image powerUpBorder;

	// Player 3D models
	Group[] playerModels;

	// HUD portrait
	Image driverImage;

	// Timer/HUD font
	Image digitFont;
	private int digitWidth;
	private int digitHeight;

	// Chronometer display
	public int minutes;
	public int seconds;
	public int hundredths;

	// Race HUD state
	private int lastPlace;
	private int placeFlashTimer;
	private int lastEnergy;
	private int energyFlashTimer;
	private boolean energyRising;
	private int lastLap;
	private int lapFlashTimer;
	private int panelHoldTimer;
	private int panelOffset;

	// Track colors
	private int colorIndex;

	// Race mode selector
	private int raceMode;

	// Race phase state
	protected int phase;
	protected int phaseTimer;

	// Countdown sprites + misc
	SpriteAnimation countdownSprites;
	protected int flashTimer;

	// Asset load step
	private int loadStep;

	// Weapon graphics
	Image atgImage;

	Image[] explosionImages;
	Group[][] indicatorModels;

	Image[] starImages;

	Image[] posImages;

	Group rocketModel;
	Group barrelModel;
	Group mineModel;


	/** Creates the race screen */
	public RaceScreen(GameCanvas gv)
	{
		gameView = gv;
		car = new RaceRenderer(gameView);
		countdownSprites = new SpriteAnimation(gameView);
		loadStep = 0;
	}

	/**
	 * Call repeatedly; each call runs one step (2 does nothing) and returns true after step 6,
	 * resetting to 0 for the next load.
	 */
	public final boolean loadStage( boolean restart, int trackIndex, boolean reverse, int difficulty, int playerLevel, int startAmmo, int lapCount, int selected, int[] slotIndices, int colorIdx, int raceModeIdx, int screenWidth, int screenHeight )
	{
		// Initialize load
		if( loadStep == 0 )
		{
			phase = 0;
			raceMode = raceModeIdx;

			// Init timers + viewport size
			phaseTimer = 0;
			flashTimer = 0;
			width = screenWidth;
			height = screenHeight;

			selectedSlot = selected;
			playerSlots = slotIndices;
			colorIndex = colorIdx;
			// slotIndices is kept by reference, so later changes by the caller show up here.
			slotCount = playerSlots.length;

			this.lapTotal = lapCount;

			if( !restart )
			{
				explosionImages = new Image[4];

				for( int i = 0; i < 4; i++ )
				{
					explosionImages[i] = gameView.loadImage( "EXP" + (i + 1) );
				}
			}
		}

		// Build player models (handles mirrored slots)
		if( loadStep == 1 )
		{
			// Load models
			if( restart == false )
			{
				playerModels = new Group[slotCount];

				for( int i = 0; i < slotCount; i++ )
				{
					// Use the skin variant for this player slot
					int slot = playerSlots[i];

					// Only load models for the first 8 players
					if( slot < 8 ) { playerModels[i] = RaceRenderer.loadModelGroup(gameView,"3D_PLAYER" + (slot + 1),0,0,0,0,0,0,0.25f, true, false); }
				}

				// For players 8+, duplicate an existing model
				for( int i = 0; i < slotCount; i++ )
				{
					// Use the skin variant for this player slot
					int slot = playerSlots[i];

					if( slot >= 8 )
					{
						// Slot 8 and up reuse the color of slot % 8; if no player has that base
						// slot the model stays null.
						int baseSlot = slot % 8;
						for( int j = 0; j < slotCount; j++ )
						{
							if( playerSlots[j] == baseSlot )
							{
								// Get model with same color
								playerModels[i] = (Group)playerModels[j].duplicate();
								break;
							}
						}
					}
				}
			}
		}

		// Load driver portrait + weapon icon
		if( loadStep == 3 )
		{
			// Load portrait of the selected player (driver)
			if( restart == false )
			{
				// driver selection image
				driverImage = gameView.loadImage("PI0" + Integer.toString(playerSlots[selectedSlot] + 1));
				atgImage = null;
				// Load the ATG weapon image
				atgImage = gameView.loadImage("ATG");
			}
		}

		// Load indicator models, star/position images and weapon models
		if( loadStep == 4 )
		{

			// Load indicator models (one original and two copies each)
			if( restart == false )
			{

				indicatorModels = new Group[7][3];

				for( int i = 0; i < 7; i++ )
				{
					indicatorModels[i][0] = RaceRenderer.loadModelGroup( gameView,"I" + (i + 1), 0, 0, 0, 0, 0, 0, 0.65f, true, false);

					for( int j = 1; j < 3; j++ )
					{
						indicatorModels[i][j] = (Group)indicatorModels[i][0].duplicate();
					}
				}

				// Load stars images
				starImages = new Image[3];

				for( int i = 0; i < 3; i++ )
				{
					starImages[i] = gameView.loadImage("STARS" + (i + 1));
				}

				//  Load position images
				posImages = new Image[9];

				for( int i = 0; i < 9; i++ )
				{
					posImages[i] = gameView.loadImage("PPOS" + i); // load "PPOS" image // position
				}

				// load 3D model
				rocketModel = RaceRenderer.loadModelGroup(gameView,"OROCKET",0,0,0,0,0,0,1f, true, false); // load rocket model
				barrelModel = RaceRenderer.loadModelGroup(gameView,"OBROCK",0,0,0,0,0,0,1f, true, false); // load barrel model
				mineModel = RaceRenderer.loadModelGroup(gameView,"OMINE",0,0,0,0,0,0,1f, true, false); // load mine model
			}
		}

		if( loadStep == 5 )
		{
			car.setupRace( restart,
					raceModeIdx,
					colorIndex,
					trackIndex,
					reverse,
					width,
					height,
					difficulty,
					playerLevel,
					startAmmo,
					selectedSlot,
					playerSlots,
					this.lapTotal,
					indicatorModels,
					playerModels,
					starImages,
					mineModel,
					explosionImages,
					barrelModel,
					rocketModel,
					posImages,
					atgImage);
		}

		if( loadStep == 6 )
		{
			// Load font, energy bar and power up panel border images
			if( restart == false )
			{
				energyBar = gameView.loadImage("EBAR"); // energy bar image
				roadTile = gameView.loadImage("B" + Integer.toString(colorIndex + 1)); // load background image
				powerUpBorder = gameView.loadImage("PUPBORDER"); // load pick-up panel border image
				powerUpSprites = new SpriteAnimation(gameView); // new pick-up panel sprite
				powerUpSprites.load("POWERUPS", gameView.loadImage("POWERUPS")); // load power up panel images
				digitFont = gameView.loadImage("FIB"); // load font for time display
			}

			// Read digit dimensions from font image
			digitWidth = digitFont.getWidth();
			// The font image is a vertical strip of 11 rows: digits 0 to 9, then a separator glyph
			// at row 10.
			digitHeight = digitFont.getHeight() / 11;

			// Init chrono timers
			minutes = 0;
			seconds = 0;
			hundredths = 0;

			// Set starting time for countdown modes
			if( raceMode == 9 )
			{
				switch( car.trackIndex )
				{
					case 0:
						minutes = 2; // init min
						seconds = 40; // init sec
						break;

					case 1:
						minutes = 2; // init min
						seconds = 25; // init sec
						break;

					case 2:
						minutes = 2; // init min
						seconds = 45; // init sec
						break;

					case 3:
						minutes = 3; // init min
						seconds = 10; // init sec
						break;

					default:
						minutes = 2; // init min
						seconds = 40; // init sec
						break;
				}
			}

			// Init HUD display vars
			panelHoldTimer = 0;
			panelOffset = 8;
			lastPlace = 0;
			placeFlashTimer = 0;
			lastEnergy = 100;
			energyFlashTimer = 0;
			lastLap = 1;
			lapFlashTimer = 0;

			if( restart == false )
			{
				// Load frames 1, 2, 3, GO
				countdownSprites.load("321GO", null);
			}
		}

		loadStep++;

		if( loadStep >= 7 )
		{
			loadStep = 0;
			return true;
		}

		return false;
	}

	public final int getStat( int type, int carIndex )
	{
		if( type == 21 )
		{
			// In phase 4 the value reads 2 until the timer passes 56 ticks; in phase 3, until it
			// passes 14.
			if( phase == 4 )
			{
				if( phaseTimer > 56 )
				{
					return 4;
				}

				return 2;
			}
			else if( phase == 3 )
			{
				if( phaseTimer > 14 )
				{
					return 3;
				}

				return 2;
			}
			else
			{
				return phase;
			}
		}

		return car.getStat( type, carIndex );
	}

	public final void update()
	{
		phaseTimer++;

		int powerUpIndex;

		if( phase == 0 )
		{
			if( gameView.anyKeyPressed || gameView.touchPressed )
			{
				gameView.clearKeys();
				phase = 1;
				phaseTimer = 0;
				car.cameraOrbiting = false;
				car.setCameraPosition(car.playerPosition);
			}
		}
				else
					if( phase == 1 )
					{
						// countdown before start
						if( phaseTimer >= 56 )
						{
							phase = 2;
							phaseTimer = 0;
						}
					}
					else if( phase == 2 )
					{
						// main race, update chronometer
						if( raceMode == 9 ) // count down
						{
							// Each tick adds or removes 5 hundredths, so one second takes 20
							// ticks.
							hundredths -= 5;

							if( hundredths < 0 )
							{
								hundredths = 99;
								seconds--;

								if( seconds < 0 )
								{
									seconds = 59;
									minutes--;

									// Running out of time clamps the clock at 0:00:00 and moves to
									// phase 3.
									if( minutes < 0 )
									{
										minutes = 0;
										hundredths = 0;
										seconds = 0;
										phase = 3;
										phaseTimer = 0;
									}
								}
							}
						}
						else
						{
							// count the chronometer up
							hundredths += 5;

							if( hundredths >= 100 )
							{
								hundredths = 0;
								seconds++;

								if( seconds >= 60 )
								{
									seconds = 0;
									minutes++;
								}
							}
						}

						// decrement flash counters
						if( flashTimer > 0 ) { flashTimer--; }
						if( placeFlashTimer > 0 ) { placeFlashTimer--; }
						if( energyFlashTimer > 0 ) { energyFlashTimer--; }
						if( lapFlashTimer > 0 ) { lapFlashTimer--; }
						// test if the car has no power up
						if( ( powerUpIndex = car.getStat( 7, car.getStat( 0, 0 ) )) == -1 ) // get pick-up index of the player's car
						{
							// the car has no power up
							panelHoldTimer--;
							// After the power-up is used, the panel stays for 16 ticks before it
							// starts to hide.
							if( panelHoldTimer < 0 )
							{
								panelHoldTimer = 0;
							}
						}
						else
						{
							// hold power up display
							panelHoldTimer = 16;
						}

						// Display or hide the player's power up panel
						if( panelHoldTimer == 0 )
						{
							// hide the power up panel
							panelOffset++;

							// panelOffset runs 0 (shown) to 8 (hidden), one step per tick.
							if( panelOffset > 8 )
							{
								panelOffset = 8;
							}
						}
						else
						{
							// show the power up panel
							panelOffset--;
							if( panelOffset < 0 )
							{
								panelOffset = 0;
							}
						}
						// run car logic
						car.tick();
					}
					else if( phase == 3 )
					{

						panelOffset = 8;
						car.tick();
					}
					else if( phase == 4 )
					{
						car.cameraOrbiting = true;
						panelOffset = 8;
						car.tick();
					}
	}

public final void render( Graphics g )
	{
		int pant = 0;
		int xPos;
		int yPos;
		int value;
		// Set graphic context settings
		g.setClip( 0, 0, width, height );

		if( roadTile == null )
		{
			if( colorIndex == 0 )
			{

				g.setColor( 0x76aad3 );
			}
			if( colorIndex == 1 )
			{
				g.setColor( 0x077bf7 );
			}
			if( colorIndex == 2 )
			{
				g.setColor( 0x424151 );
			}
			if( colorIndex == 3 )
			{
				g.setColor( 0x7bf7 );
			}

			g.fillRect( 0, 0, width, height ); // clean screen
		}
		else
		{
			// Draw road
			pant = car.cameraOffsetX << 1;

			if( car.cameraOrbiting == true )
			{
				pant = phaseTimer;
			}
			// This brings pant into the range (-tileWidth, 0] so the tiling loop starts at or left
			// of the screen edge.
			for( pant %= roadTile.getWidth(); pant > 0; pant -= roadTile.getWidth() )
			{
			}

			// yPos is set once before tiling and then holds the top of the road strip for the
			// fills below.
			for( yPos = -car.cameraOffsetY; pant < width; pant += roadTile.getWidth() )
			{
				g.drawImage( roadTile, pant, yPos, Graphics.LEFT | Graphics.TOP );
			}

			// Draw color if there is space in top of screen
			if(  yPos > 0  )
			{
				if( colorIndex == 0 )
				{
					g.setColor( 0x76aad3 );
				}
				if( colorIndex == 1 )
				{
					g.setColor( 0x077bf7 );
				}
				if( colorIndex == 2 )
				{
					g.setColor( 0x424151 );
				}
				if( colorIndex == 3 )
				{
					g.setColor( 0x7bf7 );
				}
				g.fillRect( 0, 0, width, yPos );
			}

			// Draw color if there is space in bottom of screen
			yPos += roadTile.getHeight();
			if( yPos < height )
			{
				g.setColor( 0x2c2c2c );
				if( colorIndex == 0 )
				{
					g.setColor( 0x2c2c2b );
				}
				if( colorIndex == 1 )
				{
					g.setColor( 0xffffff );
				}
				if( colorIndex == 2 )
				{
					g.setColor( 0x050505 );
				}
				if( colorIndex == 3 )
				{
					g.setColor( 0x3938 );
				}
				// Clean last area of this column
				g.fillRect( 0, yPos, width, height - yPos );
			}
		}

		// render 3D game elements
		car.render( g );

		// Draw laps and positions
		yPos = 4; // HUD margin
		int hudPlayer = car.getStat(0, 0);

		value = width - yPos - (digitWidth << 1) - gameView.textWidth( Integer.toString( lapTotal ), 0, true );

		value += 7; // draw lap digits
		g.setClip( value, yPos, digitWidth << 1, digitHeight );

		if(( pant = car.getStat( 1, hudPlayer )) != lastLap )
		{
			lapFlashTimer = 23;
			lastLap = pant;
		}

		// Flash the digit when it changes
		if( lapFlashTimer == 0 || ( lapFlashTimer & 7 ) < 3 )
		{
			// The clip shows one digit row; shifting the strip up by value times digitHeight picks
			// the glyph.
			g.drawImage( digitFont, value, yPos - ( pant * digitHeight ), Graphics.LEFT | Graphics.TOP );
		}
		g.drawImage( digitFont, value + digitWidth, yPos - 10 * digitHeight, Graphics.LEFT | Graphics.TOP );
		// draw lap count
		gameView.drawText( g, Integer.toString( lapTotal ), value + (digitWidth << 1) - 7, yPos + 9, 0, 0, 0, 0);

		// Draw place (fetch info from player car)
		pant = car.getStat( 2, hudPlayer );

		g.setClip( yPos, yPos, digitWidth << 1, digitHeight );
		g.drawImage( digitFont, yPos, yPos - ( pant * digitHeight ), Graphics.LEFT | Graphics.TOP );
		g.drawImage( digitFont, yPos + digitWidth, yPos - 10 * digitHeight, Graphics.LEFT | Graphics.TOP );

		// Draw position
		gameView.drawText( g, Integer.toString( car.getStat( 20, hudPlayer )), yPos + (digitWidth << 1) - 7, yPos + 9, 0, 0, 0, 0);

		// Draw center panel data
		value = gameView.textWidth( "9:99:99", 0, true ); // get max chars (gap for speed and time)

		// set the center panel to the max between chrono and text
		if( value < ( gameView.textWidth( "299 KM/H", 0, true ) + 1 ) )
		{
			value = gameView.textWidth( "299 KM/H", 0, true ) + 1;
		}

		int panelY = 17;
		int borderY;
		// move the center panel down while the power up panel takes the space
		if( powerUpBorder != null )
		{
			// The border slides up by panelOffset eighths of its height, so at 8 it is fully off
			// screen.
			borderY = -( panelOffset * powerUpBorder.getHeight() ) / 8;

			// When the border reaches past y 17 (minus a 5 px overlap), the center panel is pushed
			// down by that much.
			if( 17 < borderY + powerUpBorder.getHeight() - 5 )
			{
				panelY = 17 + ( borderY + powerUpBorder.getHeight() - 17 - 5 );
			}
		}
		else
		{
			borderY = 2;
		}

		// chronometer or speed
		xPos = panelY + ( gameView.smallFontHeight << 1 );

		// display current car speed value in center panel
		pant = car.getStat( 3, hudPlayer );
		String speedText = Integer.toString( pant ) + " KM/H";

		pant = car.getStat( 12, hudPlayer );
		// Text style 4 blinks the speed while stat 12 is 1, 4 of every 8 ticks.
		pant = ( pant == 1 && ( phaseTimer & 7 ) < 4 ) ? 4 : 0;
		gameView.drawText( g, speedText, value - gameView.textWidth( speedText, 0, true ), xPos - gameView.smallFontHeight, 0, pant, 0, 0);

		// display the chronometer value in center panel
		String str = Integer.toString( minutes ) + ":";

		if( seconds <= 9 )
		{
			str += "0";
		}

		str += Integer.toString( seconds ) + ":";

		if( hundredths <= 9 )
		{
			str += "0";
		}

		str += Integer.toString( hundredths );
		if( ((pant = car.getStat( 5, hudPlayer ))== 0) || ( pant & 7 ) < 4 )
		{
			gameView.drawText( g, str, value - gameView.textWidth( str, 0, true ), xPos + 1, 0, 0, 0, 0);
		}

		g.setClip( 0, 0, width, height );

		// Draw portrait and energy bar
		if( energyBar != null )
		{
			yPos = height - energyBar.getHeight();

			g.drawImage( energyBar, 0, yPos, Graphics.LEFT | Graphics.TOP );

		}
		else
		{
			yPos = height - ( driverImage.getHeight() << 1 );
		}

		g.drawImage( driverImage, 2, height - driverImage.getHeight() - 5, Graphics.LEFT | Graphics.TOP ); // 2 is a margin

		yPos += 32;
		if( energyBar == null )
		{
			g.setColor( 0 );
			g.fillRect( 33, yPos - 1, 60, 6 );
		}

		value = car.getStat( 6, hudPlayer );

		// Draw energy level
		int energyWidth = ( value * 58 ) / 100;

		g.setColor( 0xffff00 );

		// Draw energy bar and flash it for energy changes
		if( value != lastEnergy )
		{
			energyFlashTimer = 20;
			if( ( value - lastEnergy ) < 0 ) { energyRising = false; }
			else { energyRising = true; }
			lastEnergy = value;
		}

		if( energyFlashTimer > 0 && ( energyFlashTimer & 7 ) < 3 )
		{
			if( energyRising ) { g.setColor( 0x00ff00 ); }
			else { g.setColor( 0xff0000 ); }
		}

		// Any nonzero energy shows at least 1 px so a near-empty bar is still seen.
		if( value > 0 && energyWidth < 1 ) // forces min draw
		{
			energyWidth = 1;
		}

		g.fillRect( 34, yPos, energyWidth, 4);

		// this code displays controller position next to energy bar
		yPos -= 19;

		// display controll position
		if( raceMode == 15 || raceMode == 3 || raceMode == 11 )
		{
			pant = car.getStat( 8, hudPlayer );
		}
		else
		{
			pant = car.getStat( 4, hudPlayer );
		}

		if( pant != lastPlace )
		{
			placeFlashTimer = 23;
			lastPlace = pant;
		}

		// flash controll position
		if( placeFlashTimer == 0 || ( placeFlashTimer & 7 ) < 3 )
		{
			(gameView).drawText( g, String.valueOf( pant ), 42, yPos , 0, 0, 0, 0 );
		}

		g.setClip( 0, 0, width, height );

		// Draw power up panel border
		if( powerUpBorder != null && panelOffset != 8 )
		{
			g.drawImage( powerUpBorder, width - powerUpBorder.getWidth() >> 1, borderY, Graphics.LEFT | Graphics.TOP );
		}

		// Draw power up displays
		if(( value = car.getStat( 7, hudPlayer ) ) != -1 )
		{
			pant = powerUpSprites.getOffsetX( 0 );
			yPos = powerUpSprites.getOffsetY( 0 );

			// center image
			xPos = width - pant >> 1;

			if( powerUpBorder != null )
			{
				panelY = powerUpBorder.getHeight() - yPos >> 1;
			}
			else
			{
				panelY = 0;
			}

			panelY += borderY;

			g.setClip( xPos, panelY, pant, yPos );

			powerUpSprites.drawImagePart( g, xPos, panelY, value ); // draw special weapon
		}

 		// Draw countdown before race starts
		if( phase == 2 )
		{
			if( car.mode == 8 )
			{
				// Special mode 8 counts down over 56 ticks, one frame per 14; pant stays 5 while
				// hazardTimer is below 14.
				if( car.hazardTimer < 56 )
				{
					pant = 5;

					if( car.hazardTimer >= 42 )
					{
						pant = 0;
					}
					else
					{
						if( car.hazardTimer >= 28 )
						{
							pant = 1;
						}
						else
						{
							if( car.hazardTimer >= 14 )
							{
								pant = 2;
							}
						}
					}

					if( pant >= 0 )
					{
						value = car.hazardTimer % 14;
						// Scale grows from 0 to about 371 inside each 14-tick step; for example 7
						// gives 200.
						yPos = ( value * 400 ) / 14;
						g.setClip( 0, 0, width, height );
						countdownSprites.frameScales[pant] = yPos;
						countdownSprites.drawFrame( g, width - countdownSprites.getOffsetX( pant ) >> 1, height - countdownSprites.getOffsetY( pant ) >> 1, pant, 0 );
					}
				}
			}

			if( flashTimer > 0 )
			{
				countdownSprites.frameScales[6] = 100;

				// Scales frame 6 so it spans about 40 percent of the screen width, plus 2 per
				// flash tick left.
				value = ( width * 40 ) / countdownSprites.getOffsetX( 6 );
				g.setClip( 0, 0, width, height );
				value += flashTimer << 1;
				countdownSprites.frameScales[6] = value;
				countdownSprites.drawFrame( g, width - countdownSprites.getOffsetX( 6 ) >> 1, height - countdownSprites.getOffsetY( 6 ) >> 2, 6, 0 );
			}
		}
		else
		{
			if( phase == 0 )
			{
				// Masking with 21 keeps bits 0, 2 and 4, so the prompt blinks in an uneven
				// pattern.
				if( ( phaseTimer & 21 ) < 8 )
				{
					gameView.drawText( g, gameView.getText(34), 0, height - gameView.smallFontHeight - 2 >> 1, -1, 0, 1, width - gameView.textWidth( gameView.getText( 34 ), -1, true ));
				}
			}
			else if( phase == 1 )
			{
				pant = 0; // frame number

				if( phaseTimer >= 42 )
				{
					pant = 3;
				}
				else
				{
					if( phaseTimer >= 28 )
					{
						pant = 2;
					}
					else
					{
						if( phaseTimer >= 14 )
						{
							pant = 1;
						}
					}
				}

				value = phaseTimer % 14;
				// Each countdown digit shrinks from scale 440 toward about 69 over its 14 ticks.
				yPos = 440 - ( value * 400 ) / 14;
				g.setClip( 0, 0, width, height );
				countdownSprites.frameScales[pant] = yPos;
				countdownSprites.drawFrame( g, width - countdownSprites.getOffsetX( pant ) >> 1, height - countdownSprites.getOffsetY( pant ) >> 1, pant, 0 );
			}
			else
			{
				if( phase == 4 )
				{
					// Frame 4 shows for the first 28 ticks of phase 4, shrinking from 420 at half
					// speed.
					if( phaseTimer >> 1 < 14 )
					{
						yPos = phaseTimer >> 1;
						value = 420 - ( yPos * 400 ) / 14;
						g.setClip( 0, 0, width, height );
						countdownSprites.frameScales[4] = value;
						countdownSprites.drawFrame( g, width - countdownSprites.getOffsetX( 4 ) >> 1, height - countdownSprites.getOffsetY( 4 ) >> 1, 4, 0 );
					}
				}
			}
		}
	}
}
