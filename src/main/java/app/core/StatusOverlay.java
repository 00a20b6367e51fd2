/*
 * Draws an on-screen control overlay (keypad, soft-key buttons, a clock and a status icon), turns
 * touches on its sprites into UI manager calls, and rotates a promotional banner below it. Static
 * tables drive the drawing: spriteRects places each sprite on one of three sheets held in images,
 * and spriteMap gives each button its padding and sprite ids. loadImages must run before draw or
 * handleEvent, since both index images. draw lays out buttons by layoutMode 0, 1 or 2 through
 * drawButton, which both paints and registers touch areas via createSprite. handleEvent indexes
 * spriteMap by the touched sprite's type.
 */
package app.core;

import android.os.Build;
import android.provider.Settings;
import android.view.View;

import app.screen.Command;
import app.screen.GameScreen2;
import app.screen.FrameTimer;
import app.screen.SaveTransferForm;
import app.core.Game;
import ralrarex.android.ads.AdBannerView;
import ralrarex.android.resource.ResourceBytes;
import ralrarex.android.layout.Animator;
import ralrarex.android.layout.Palette;
import ralrarex.android.layout.LayoutItem;
import ralrarex.android.input.InputEvent;
import ralrarex.android.task.Task;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.FontMetrics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.Archive;
import ralrarex.android.util.Localizer;
import ralrarex.app.config.AppConfig;

import java.util.Calendar;

public final class StatusOverlay extends Animator {
	protected static final String[] imageFiles = { "keypad01.png", "keypad02.png",
			"battery.png" };
	/**
	 * Reference width each sheet's coordinates were laid out for; drawSprite scales by actual
	 * width divided by this, e.g. a 1024-wide image against 512 doubles every source rectangle.
	 * loadImages may rewrite the first two entries.
	 */
	protected static int[] imageSizes = { 512, 512, 128 };
	/**
	 * Each row is {sheet, draw dx, draw dy, source x, source y, width, height}. Rows 25 to 34 are
	 * indexed by a decimal digit plus 25 in drawClock, row 35 sits between hours and minutes, and
	 * rows from 36 are chosen by drawStatusIcon.
	 */
	protected static final int[][] spriteRects = { { 0, 0, 0, 0, 0, 320, 160 }, {
			1, 0, 0, 0, 0, 320, 65 }, { 1, 0, 0, 0, 67, 320, 50 }, { 1, 0, 0, 0, 117,
			320, 90 }, { 0, 0, 0, 1, 161, 73, 37 }, { 0, -5, -7, 75, 161, 81, 47 }, {
			0, -1, 1, 237, 161, 73, 34 }, { 0, 0, 0, 0, 198, 75, 20 }, { 0, -5, -2,
			320, 230, 82, 22 }, { 0, -1, 0, 237, 196, 73, 17 }, { 0, 0, 0, 322, 1,
			109, 57 }, { 0, 0, 0, 322, 59, 109, 57 }, { 0, 0, 0, 322, 117, 56, 109 },
			{ 0, 0, 0, 379, 117, 56, 109 }, { 0, 0, 0, 157, 161, 78, 78 }, { 0, 0, 0,
					432, 13, 21, 19 }, { 0, 0, 0, 454, 13, 20, 19 }, { 0, 0, 0, 432, 0,
			52, 12 }, { 0, 0, 0, 432, 53, 52, 12 }, { 0, 0, 0, 432, 65, 21, 12 }, {
			0, 0, 0, 453, 65, 21, 12 }, { 1, -1, 0, 320, 0, 85, 46 }, { 1, 1, 0, 320,
			46, 85, 46 }, { 2, 0, 0, 106, 1, 10, 5 }, { 2, 0, 0, 106, 7, 10, 5 }, { 2,
					0, 0, 2, 1, 8, 10 }, { 2, 0, 0, 12, 1, 8, 10 }, { 2, 0, 0, 22, 1, 8,
							10 }, { 2, 0, 0, 32, 1, 8, 10 }, { 2, 0, 0, 42, 1, 8, 10 }, { 2, 0, 0,
									52, 1, 8, 10 }, { 2, 0, 0, 62, 1, 8, 10 }, { 2, 0, 0, 72, 1, 8, 10 }, {
											2, 0, 0, 82, 1, 8, 10 }, { 2, 0, 0, 92, 1, 8, 10 }, { 2, 0, 0, 102, 1, 3,
											10 }, { 2, 0, 0, 0, 15, 21, 11 }, { 2, 0, 0, 21, 15, 21, 11 }, { 2, 0, 0,
													42, 15, 21, 11 }, { 2, 0, 0, 63, 15, 21, 11 }, { 2, 0, 0, 84, 15, 21,
													11 }, { 2, 0, 0, 0, 27, 21, 11 }, { 2, 0, 0, 21, 27, 21, 11 }, { 2, 0,
															0, 42, 27, 21, 11 }, { 2, 0, 0, 63, 27, 21, 11 }, { 2, 0, 0, 84, 27,
															21, 11 }, { 2, 0, 0, 0, 39, 21, 11 }, { 2, 0, 0, 21, 39, 21, 11 }, {
																	2, 0, 0, 42, 39, 21, 11 }, { 2, 0, 0, 63, 39, 21, 11 }, { 2, 0, 0,
																			84, 39, 21, 11 } };
	/**
	 * One row per button id: columns 0 to 3 widen the touch area left, right, top and bottom
	 * (negative shrinks it), column 4 is the base sprite, column 5 the overlay sprite whose
	 * presence enables touch registration, column 6 the sprite drawn when inactive; -1 means none.
	 */
	protected static final int[][] spriteMap = { { 10, -7, 10, 10, 4, 5, 6 }, {
			-6, 10, 10, 10, 4, 5, 6 }, { 10, -7, 10, 10, 4, 5, 6 }, { 25, 29, 0, -9,
					10, 10, -1 }, { 27, 27, -5, 20, 11, 11, -1 }, { 30, -8, 27, 27, 12, 12,
							-1 }, { -7, 30, 25, 26, 13, 13, -1 }, { -16, -15, -16, -15, 14, 14, -1 }, {
									2, 2, 5, 5, 7, 8, 9 }, { 2, 2, 5, 5, 7, 8, 9 }, { 2, 2, 5, 5, 7, 8, 9 }, {
											2, 2, 5, 5, 7, 8, 9 }, { 10, 10, 10, 10, 7, 8, 9 }, { 10, -7, 10, 10, 7, 8,
											9 }, { 0, 0, 0, 0, -1, -1, -1 } };
	/**
	 * Stays null until loadImages; if a read fails midway, later entries remain null.
	 */
	protected static Image[] images;
	/**
	 * Left soft-key texts, matched ignoring case, that make draw use the id-2 left button and the
	 * extra caption sprite.
	 */
	protected static String[] modeNames = { "\uff7b\uff72\uff84", "site", "web" };
	protected static StatusOverlay instance;
	/**
	 * Time the current banner image was first drawn; ten seconds later, if the ad view still isn't
	 * visible, draw posts a ShowProgressTask.
	 */
	protected static long shownSince = 0;
	/**
	 * Banner codes drive handleEvent type 14: 0 shows ads, 1 pushes Command(98), 2 opens the home
	 * URL. Each view is decoded lazily and only for the selected banner.
	 */
	public static MenuEntry[] banners = new MenuEntry[] { new MenuEntry(0,
			"friend_banner_00.png"), new MenuEntry(1, "ad_off_banner_00.png"),
			new MenuEntry(2, "park_banner_00.png"), new MenuEntry(2,
					"park_banner_01.png"), new MenuEntry(2, "park_banner_02.png"),
			new MenuEntry(2, "park_banner_03.png"), new MenuEntry(2,
					"park_banner_04.png") };
	private static Calendar c;
	/**
	 * Start and end of the minute the cached calendar c currently describes.
	 */
	private static long t0, t1;
	private static int bannerIndex = 0;
	/**
	 * Zero until the first banner check; rotation happens when more than twenty whole seconds have
	 * passed since this time.
	 */
	private static long lastBannerSwitch = 0;

	protected IApplication app = IApplication.getInstance();
	protected UiManager st0 = UiManager.getInstance();
	protected EffectFactory spr = EffectFactory.getInstance();
	/**
	 * Font set on the canvas while draw runs, then swapped back for the caller's font.
	 */
	protected FontMetrics layer;
	protected int layoutMode;
	protected boolean toggled;
	/**
	 * Time of the last press on type 2; zero means no press is being timed.
	 */
	protected long touchDownTime;

	private StatusOverlay() {
		super();
		// Scale is a percentage of a 320-unit-wide layout, computed in integer steps: a 480-pixel
		// screen gives 480*240/100=1152, *100=115200, /320=360.
		setScale(app.getScreenWidth() * 240 / 100 * 100 / 320);
		layer = new FontMetrics();
		layer.setSize(14);
		layoutMode = 0;
		// spriteMap is static, so zeroing these padding entries on API 11 to 13 changes touch
		// areas for every later drawButton call.
		if (11 <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT <= 13) {
			spriteMap[5][0] = 0;
			spriteMap[6][1] = 0;
		}
	}

	/**
	 * Reads each sheet from the archive by name; any exception is swallowed, leaving images partly
	 * filled.
	 */
	public static void loadImages(Archive archive) {
		try {
			images = new Image[imageFiles.length];
			for (int i = 0; i < images.length; ++i) {
				byte[] buffer = archive.readBytes(imageFiles[i]);
				images[i] = Image.fromBytes(buffer);
			}
			int w = images[0].getWidth();
			// When the first sheet isn't 384, 512 or 768 wide, the reference sizes of sheets 0 and
			// 1 change, and every scale factor drawSprite computes for them changes with it.
			if (w != 384 && w != 512 && w != 768) {
				imageSizes[0] = 484;
				imageSizes[1] = 405;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Draws hours and minutes to the left of x, reusing one static calendar across calls.
	 */
	private void drawClock(Canvas g, float x, float y) {
		if (c == null)
			c = Calendar.getInstance();
		final Calendar c = StatusOverlay.c;
		final long now_ = System.currentTimeMillis();
		// the calendar is only refreshed once the current minute is over
		if (now_ < t0 || t1 <= now_) {
			c.setTimeInMillis(now_);
			// Rounds down to the minute: at 30.250 s past it, 30*1000+250 ms are subtracted.
			t0 = now_ - c.get(Calendar.SECOND) * 1000 - c.get(Calendar.MILLISECOND);
			t1 = t0 + 60 * 1000; // from t0
		}
		int h = c.get(Calendar.HOUR_OF_DAY);
		int mi = c.get(Calendar.MINUTE);
		// Read on every call; an unset value (null) is treated as 12-hour format.
		final String s24or12 = Settings.System.getString(
				app.getContentResolver(), Settings.System.TIME_12_24);
		if (s24or12 == null || s24or12.equals("12")) {
			if (h < 12)
				drawSpriteById(g, x - 81, y, 23);
			else
				drawSpriteById(g, x - 81, y + 5, 24);
			// Hours become 0 to 11 after choosing the morning or afternoon marker sprite.
			h = h % 12;
		}
		// Ones digit goes first at x-61, tens 9 units further left; the loop stops once h reaches
		// 0, so 7 draws one digit and 21 draws 1 then 2.
		for (int i = 0; i < 2; ++i) {
			drawSpriteById(g, x - 63 + 2 - i * 9, y, h % 10 + 25);
			if ((h /= 10) <= 0)
				break;
		}
		drawSpriteById(g, x - 54 + 2, y, 35);
		// Minutes always get two digits: 5 draws 5, then 0 in the tens place.
		for (int i = 0; i < 2; ++i) {
			drawSpriteById(g, x - 40 + 2 - i * 9, y, mi % 10 + 25);
			mi /= 10;
		}
	}

	/**
	 * Destination is offset by the row's dx, dy and sized w by h; the source rectangle is scaled
	 * to real pixels with rounding, e.g. ratio 2 turns {322,1,109,57} into {644,2,218,114}.
	 */
	private static void drawSprite(Canvas g, float x, float y, float w, float h,
			int id) {
		Image img;
		float sizeRatio;
		final int[] r = spriteRects[id];
		g.drawCommand((img = images[r[0]]), r[1] + x, r[2] + y, w, h,
				(int) ((sizeRatio = img.getWidth() / (float) imageSizes[r[0]])
						* r[3] + 0.5f),
				(int) (sizeRatio * r[4] + 0.5f), (int) (sizeRatio * r[5] + 0.5f),
				(int) (sizeRatio * r[6] + 0.5f));
	}

	/**
	 * Draws at the sprite's natural layout size.
	 */
	private static void drawSpriteById(Canvas g, float x, float y, int id) {
		int[] r = spriteRects[id];
		drawSprite(g, x, y, r[5], r[6], id);
	}

	private void drawItem(Canvas g, int x, int y, int id) {
		drawButton(g, x, y, id, 0, true);
	}

	private void drawItemOffset(Canvas g, int x, int y, int id, int pid) {
		drawButton(g, x, y, id, pid, true);
	}

	/**
	 * Paints button id when s is true (inactive look otherwise) and, if active with an overlay
	 * sprite, registers a touch area tagged with pid. Works in absolute coordinates: the current
	 * translation is folded into dx, dy and restored in finally, even on an exception. With a null
	 * canvas only registration runs.
	 */
	private void drawButton(Canvas g, int dx, int dy, int id, int pid, boolean s) {
		final int[] m = spriteMap[id];
		final int[] r = spriteRects[m[4]];
		int s0 = m[4], x;
		int x0 = 0, y0 = 0;
		if (g != null) {
			x0 = g.getTranslateX();
			y0 = g.getTranslateY();
			dx += x0;
			dy += y0;
			g.translate(0, 0);
		}
		try {
			// Keypad ids 3 to 7 paint just their overlay sprite, and only while hasOverlay holds.
			if (g != null)
				switch (id) {
				case 3:
				case 4:
				case 5:
				case 6:
				case 7: {
					if (s && hasOverlay(id) && m[5] != -1)
						drawSpriteById(g, dx, dy, m[5]);
					break;
				}
				default: {
					if (s) {
						drawSpriteById(g, dx, dy, s0);
						if (hasOverlay(id) && m[5] != -1)
							drawSpriteById(g, dx, dy, m[5]);
						String label = null;
						if (id == 0 || id == 2) {
							label = st0.getLeftText();
						} else if (id == 1) {
							label = st0.getRightText();
						} else if (id == 8) {
							label = "debug";
						} else if (id == 9) {
							label = "skip";
						} else if (id == 10) {
							label = "dialog";
						} else if (id == 11) {
							label = "hittest";
						}
						if (id == 12) {
							drawSpriteById(g, dx + 28, dy + 4, 19);
						} else if (id == 13) {
							drawSpriteById(g, dx + 28, dy + 4, 20);
						}
						if (label != null) {
							// Labels are centred on the base sprite: id 0 uses row 4 (73 by 37),
							// so cx=36, cy=18 and text lands at dx+35, dy+17.
							int cx = (r[5] + r[1]) / 2;
							int cy = (r[6] + r[2]) / 2;
							x = dx + cx - 1;
							final int y = dy + cy - 1;
							// Id 2 blinks an indicator between sprites 15 and 16 every 400 ms,
							// with highlighting forced on just for that draw, and shifts its label
							// 12 units right.
							if (id == 2) {
								final boolean isHighlighted = st0.isHighlighted();
								st0.setHighlighted(true);
								drawSpriteById(
										g,
										x - 27,
										y - 10,
										(System.currentTimeMillis() % 800) < 400 ? 15
												: 16);
								st0.setHighlighted(isHighlighted);
								x += 12;
							}
							g.setColor(255, 255, 255);
							g.drawText(Localizer.translate(label), x, y, 34);
						}
						break;
					}
					// Inactive ids 2 and 8 to 11 draw nothing in layout 0; other inactive buttons
					// draw their column-6 sprite.
					if ((id == 2 || id == 8 || id == 9 || id == 10 || id == 11)
							&& layoutMode == 0)
						break;
					if (m[6] != -1)
						drawSpriteById(g, dx, dy, m[6]);
					break;
				}
				}
			if (s && m[5] != -1) {
				final int[] r3 = spriteRects[m[5]];
				// Touch area is the overlay sprite plus padding: for id 0, 10-7+81+5=89 wide,
				// 10+10+47+7=74 tall, starting at dx-15, dy-17.
				int w1 = m[0] + m[1] + r3[5] - r3[1];
				int h1 = m[2] + m[3] + r3[6] - r3[2];
				x = dx - m[0];
				int x1 = x + r3[1];
				int y1 = dy - m[2] + r3[2];
				Palette palette = null;
				// Palette type 1 goes to ids 3 to 6 and 10, and to id 9 in layout 0; others get
				// none.
				if (id == 3 || id == 4 || id == 5 || id == 6 || id == 10) {
					palette = Palette.forType(1);
				}
				if (id == 9 && layoutMode == 0)
					palette = Palette.forType(1);
				String name = st0.getRightText();
				Task currentTask = FrameTimer.getInstance().getCurrentTask();
				// On the screen whose right label is screenNames[3], layout 2 grows the right
				// button 10 left and 30 up for task ids 3 and 4, while task id 5 trims 30 from its
				// left in any layout.
				if (layoutMode == 2 && id == 1 && name.equals(Game.screenNames[3])
						&& (currentTask.getId() == 4 || currentTask
						.getId() == 3)) {
					x1 -= 10;
					w1 += 10;
					y1 -= 30;
					h1 += 30;
				}
				if (id == 1 && name.equals(Game.screenNames[3])
						&& currentTask.getId() == 5) {
					x1 += 30;
					w1 -= 30;
				}
				// The returned sprite is positioned at the button origin, not at the padded
				// corner.
				final LayoutItem spr = createSprite(id, x1, y1, w1, h1, pid, palette);
				if (null != spr)
					spr.setPosition(dx, dy);
			}
		} finally {
			if (g != null)
				g.translate(x0, y0);
		}
	}

	/**
	 * Landscape uses row 50; portrait picks row 36 plus 14 per cent of the screen height.
	 */
	private void drawStatusIcon(Canvas g, float x, float y) {
		if (app.isLandscape())
			drawSpriteById(g, x, y, 50);
		else
			drawSpriteById(g, x, y, 36 + app.getScreenHeight() * 14 / 100);
	}

	/**
	 * Created on first call; the constructor then also applies the API-level spriteMap change.
	 */
	public static StatusOverlay getInstance() {
		if (instance == null)
			instance = new StatusOverlay();
		return instance;
	}

	/**
	 * Bar height in layout units, 65 with ads enabled and 90 without.
	 */
	public static int getBarHeight() {
		return AppConfig.adsEnabled ? 65 : 90;
	}

	// actions: 5 click, 0 press, 13 hold, 6 and 10 end the touch
	@Override
	protected final void handleEvent(InputEvent e) {
		// Dispatches on the sprite type, which is also the spriteMap row used by the spawn step at
		// the end.
		final LayoutItem s = e.sprite;
		final int t = e.sprite.type;
		final int act = e.action;
		switch (t) {
			default: {
				if (act == 5)
					st0.pointerClick(s.id);
				break;
			}
			case 2: {
				if (act == 5)
					st0.pointerClick(s.id);
				final FrameTimer R0 = FrameTimer.getInstance();
				final Task currentTask2 = R0.getCurrentTask();
				// A press starts timing; a hold event more than 5000 ms later, on task id 1 with
				// the overlay shown, pushes SaveTransferForm once, since the timer is cleared.
				if (act == 0)
					touchDownTime = System.currentTimeMillis();
				// holding the button for more than five seconds opens the save transfer form
				if (act == 13 && touchDownTime > 0
						&& hasOverlay(t)) {
					final int id2 = currentTask2.getId();
					if (id2 == 1
							&& System.currentTimeMillis() - touchDownTime > 5000) {
						touchDownTime = 0;
						R0.push(new SaveTransferForm());
					}
				}
				if (act == 10
						|| act == 6) {
					touchDownTime = 0;
				}
				break;
			}
			// Keypad types map press and release directly to pointerDown and pointerUp.
			case 3:
			case 4:
			case 5:
			case 6: {
				if (act == 0) {
					st0.pointerDown(s.id);
				}
				if (act == 6
						|| act == 10) {
					st0.pointerUp(s.id);
				}
				break;
			}
			case 9: {
				// Parses as press, or hold while not yet pressed with overlay shown, so sliding
				// onto the button also presses it.
				if (act == 0
						|| act == 13
						&& !st0.isPressed(s.id) && hasOverlay(t)) {
					st0.pointerDown(s.id);
				}
				if (act == 6
						|| act == 10) {
					st0.pointerUp(s.id);
				}
				break;
			}
			case 10: {
				if (act == 0
						|| act == 13
						&& !st0.isPressed(s.id) && hasOverlay(t)) {
					st0.pointerDown(s.id);
				}
				if (act == 6
						|| act == 10) {
					st0.pointerUp(s.id);
				}
				break;
			}
			case 11: {
				if (act == 5) {
					toggled = !toggled;
				}
				break;
			}
			// Type 12 selects layout 0 and 13 layout 1; draw shows 13 in layout 0 and 12 in layout
			// 1, so each toggles. The choice is stored in settings slot 27; refresh failures are
			// ignored.
			case 12:
			case 13: {
				if (act == 5) {
					Game g = Game.getInstance();
					layoutMode = t == 12 ? 0 : 1;
					g.settings.values[27] = layoutMode;
					try {
						g.refresh();
					} catch (Exception ex) {
					}
				}
				break;
			}
			// Banner clicks return early, skipping the click effect below.
			case 14: {
				if (act == 5) {
					int index = banners[bannerIndex].code;
					if (index == 0) {
						Game.showAds();
						return;
					}
					if (index == 1) {
						final FrameTimer R0 = FrameTimer.getInstance();
						R0.pushTask(R0.getCurrentTask(), new Command(98));
						return;
					}
					if (index == 2) {
						UiManager.openUrl(AppConfig.homeUrl);
					}
					return;
				}
				break;
			}
		}
		// After a click on a positioned sprite, spawns an effect from its overlay sprite; the
		// array carries natural size then scaled source x, y, width, height. Layout toggles get no
		// effect.
		if (act == 5 && s.x != Integer.MAX_VALUE) {
			if (spriteMap[t][5] != -1) {
				if (t != 12 && t != 13) {
					final int i = spriteMap[t][5];
					final int[] r = spriteRects[i];
					float sizeRatio = images[r[0]].getWidth()
							/ (float) imageSizes[r[0]];
					final Object[] ref = new Object[] {
							images[r[0]],
							new float[] { r[5], r[6], sizeRatio * r[3],
									sizeRatio * r[4], sizeRatio * r[5], sizeRatio * r[6] } };
					spr.spawn(this, 0, s.x + r[1], s.y + r[2], s, ref);
				}
			}
		}
	}

	@Override
	public final void draw(Canvas g) {
		final Animator root = UiManager.getInstance().getFrameListener().getRoot();
		final FrameTimer R0 = FrameTimer.getInstance();
		final FontMetrics fnt0 = g.getFont();
		try {
			g.setFont(layer);
			final boolean bafooterFits;
			// With ads, the footer fits only if the area left after the ad banner and the root's
			// screenWidth*240/100 is at least 160 layout units at current scale, e.g. 576 pixels
			// at scale 360.
			if (AppConfig.adsEnabled) {
				UiManager manager = UiManager.getInstance();
				IApplication application = IApplication.getInstance();
				int areaHeight = manager.getAreaHeight() - AdBannerView.getHeightPx();
				if (!manager.isDocked())
					areaHeight += manager.getDockOffset();
				bafooterFits = areaHeight - application.getScreenWidth() * 240 / 100 >= getScale() * 160 / 100;
			} else {
				bafooterFits = true;
			}
			g.setClip(getX(), getY(), getWidth(), getHeight());
			g.setAlpha(getScale());
			String lname = st0.getLeftText();
			int buttonOffset = 0;
			// Stays 0 unless the left text matches a mode name.
			for (int i = 0; i < modeNames.length; i++) {
				if (modeNames[i].equalsIgnoreCase(lname)) {
					buttonOffset = 1;
					break;
				}
			}
			// Sizes in layout units; ny is the gap above root, ey the gap below it. A 1600-pixel
			// height at scale 360 gives hp 444.
			int wp = getWidth() * 100 / getScale(), hp = getHeight() * 100
					/ getScale();
			int ny = (root.getY() - getY()) * 100 / getScale();
			int ey = (getY() + getHeight() - (root.getY() + root.getHeight())) * 100
					/ getScale();
			if (ny > 0) {
				int b1h;
				// Top strip stretches to fill a gap of at least 50 units; a smaller gap shows its
				// bottom part.
				if ((b1h = spriteRects[2][6]) <= ny)
					drawSprite(g, 0, 0, spriteRects[2][5], ny, 2);
				else
					drawSprite(g, 0, ny - b1h, spriteRects[2][5], b1h, 2);
			}
			switch (layoutMode) {
				case 0: {
					// Moves the origin to the top of the gap below root, where the keypad
					// background, five keys (pid bits 16 to 20) and soft keys (bits 21, 22) go.
					g.translate(0, hp - ey);
					drawSpriteById(g, 0, 0, 0);
					drawItemOffset(g, 104, 0, 3, 1 << 17);
					drawItemOffset(g, 106, 107, 4, 1 << 19);
					drawItemOffset(g, 79, 27, 5, 1 << 16);
					drawItemOffset(g, 186, 25, 6, 1 << 18);
					drawItemOffset(g, 121, 41, 7, 1 << 20);
					if (buttonOffset != 0) {
						drawItemOffset(g, 5, 7, 2, 1 << 21);
						drawButton(g, 243, 7, 1, 1 << 22, st0.getRightText()
								.length() > 0);
						// Caption sprite 17 for Japanese, 18 otherwise.
						if (Localizer.isJapanese())
							drawSpriteById(g, 15, 48, 17);
						else
							drawSpriteById(g, 15, 48, 18);
					} else {
						drawButton(g, 5, 7, 0, 1 << 21,
								st0.getLeftText().length() > 0);
						drawButton(g, 243, 7, 1, 1 << 22, st0.getRightText()
								.length() > 0);
					}
					drawClock(g, 320, 143);
					drawStatusIcon(g, 292, 142);
					// Layout toggle drawn 28 units above the gap's bottom, only when the footer
					// fits.
					if (bafooterFits)
						drawItem(g, 5, ey - 28, 13);
					break;
				}
				case 1: {
					g.translate(0, hp - ey);
					if (ey > 0) {
						int b1h3;
						// Background strip stretches to a gap of at least 90 units, otherwise
						// drawn at its natural 90.
						if ((b1h3 = spriteRects[3][6]) <= ey)
							drawSprite(g, 0, 0, spriteRects[3][5], ey, 3);
						else
							drawSprite(g, 0, 0, spriteRects[3][5], b1h3, 3);
					}
					if (buttonOffset != 0) {
						drawItemOffset(g, 5, 7, 2, 1 << 21);
						drawButton(g, 243, 7, 1, 1 << 22, st0.getRightText()
								.length() > 0);
						if (Localizer.isJapanese())
							drawSpriteById(g, 15, 48, 17);
						else
							drawSpriteById(g, 15, 48, 18);
					} else {
						drawButton(g, 5, 7, 0, 1 << 21,
								st0.getLeftText().length() > 0);
						drawButton(g, 243, 7, 1, 1 << 22, st0.getRightText()
								.length() > 0);
					}
					// Besides the footer check, needs 160 scaled units of display height left
					// after the root's scaled 240-unit height.
					if (bafooterFits
							&& app.getDisplayHeight() - root.getScale() * 240 / 100
									>= getScale() * 160 / 100)
						drawItem(g, 122, ey - 28, 12);
					break;
				}
				case 2: {
					// Layout 2 anchors two 85 by 46 corner pieces at the bottom corners with the
					// soft keys inside them.
					final int x1 = wp - 85;
					final int y1 = hp - 46;
					drawSpriteById(g, 0, y1, 21);
					drawSpriteById(g, x1, y1, 22);
					final int xp = x1 + 9;
					final int yp = y1 + 7;
					if (buttonOffset != 0) {
						drawItemOffset(g, 3, yp, 2, 1 << 21);
						drawButton(g, xp, yp, 1, 1 << 22, st0.getRightText().length() > 0);
						if (Localizer.isJapanese())
							drawSpriteById(g, 13, yp - 20, 17);
						else
							drawSpriteById(g, 13, yp - 20, 18);
					} else {
						drawButton(g, 3, yp, 0, 1 << 21,
								st0.getLeftText().length() > 0);
						drawButton(g, xp, yp, 1, 1 << 22, st0.getRightText().length() > 0);
					}
					final Task currentTask = R0.getCurrentTask();
					// Clock and icon appear only on task id 4, which is cast to GameScreen2, when
					// it is enabled.
					if (currentTask.getId() == 4
							&& ((GameScreen2) currentTask).isEnabled()) {
						drawClock(g, wp + 2, yp - 20 + 1);
						drawStatusIcon(g, wp + 2 - 28, yp - 20);
					}
					break;
				}
			}
		} catch (Exception ex) {
		} finally {
			// Restores full alpha, canvas state and the caller's font whether or not drawing
			// failed.
			g.setAlpha(100);
			g.resetState();
			g.setFont(fnt0);
		}
		try {
			// banners appearance
			if (AdBannerView.getHeightPx() != 0 && !AdBannerView.visible) {
				final int previousIndex = bannerIndex;
				if (Game.isAdAvailable()) {
					Game.getInstance();
					final Task currentTask = R0.getCurrentTask();
					int sid = currentTask != null ? currentTask.getId() : -1;
					if (lastBannerSwitch == 0)
						lastBannerSwitch = System.currentTimeMillis();
					if (20 < (System.currentTimeMillis() - lastBannerSwitch) / 1000) {
						lastBannerSwitch = System.currentTimeMillis();
						if (1 < banners.length) {
							// Up to ten random draws per banner; with no break the last acceptable
							// one wins. Candidates must differ from the previous index, pass
							// isBannerValid, and be code 1 only on task id 2.
							for (int i = 0; i < banners.length * 10; ++i) {
								final int s2 = Game.random(banners.length);
								if (s2 != previousIndex && Game.isBannerValid(banners, s2)
										&& (banners[s2].code != 1 || sid == 2))
									bannerIndex = s2;
							}
						} else
							bannerIndex = 0;
					}
					// Code-1 banner outside task id 2 falls back to banner 0.
					if (banners[bannerIndex].code == 1 && sid != 2)
						bannerIndex = 0;
					// Only the selected banner keeps a decoded image; others are disposed. Loading
					// errors, including OutOfMemoryError, leave view null, and the archive is
					// released either way.
					for (int i = 0; i < banners.length; ++i) {
						final MenuEntry j = banners[i];
						if (i == bannerIndex) {
							if (j.view == null) {
								Archive archive = null;
								try {
									archive = new Archive(ResourceBytes.readAll("banner.dat"));
									byte[] data = archive.readBytes(j.label);
									if (data != null) {
										j.view = Image.fromBytes(data);
									}
								} catch (Exception ex) {
								} catch (OutOfMemoryError oomError) {
								} finally {
									if (archive != null)
										archive.release();
								}
							}
						} else {
							if (j.view != null)
								j.view.dispose();
							j.view = null;
						}
					}
				}
			}
			// Banner shows below the overlay in layouts 0 and 1 only.
			if (layoutMode == 0 || layoutMode == 1) {
				final Image image = banners[bannerIndex].view;
				if (image != null && AdBannerView.getHeightPx() != 0
						&& !AdBannerView.visible) {
					if (shownSince == 0)
						shownSince = System.currentTimeMillis();
					final AdBannerView v = AdBannerView.getInstance();
					if (v != null) {
						// Once visible the flag stops both rotation and this drawing.
						if (v.getVisibility() == View.VISIBLE)
							AdBannerView.visible = true;
						else if (10 < (System.currentTimeMillis() - shownSince) / 1000)
							IApplication.getInstance().getHandler().post(new ShowProgressTask(this));
					}
					try {
						g.setAlpha(getScale());
						final int wp = getWidth() * 100 / getScale();
						final int hp = getHeight() * 100 / getScale();
						root.getY();
						getY();
						getScale();
						final int ey = (getY() + getHeight() - (root.getY() + root.getHeight())) * 100
								/ getScale();
						g.translate(0, hp - ey);
						// shrink the banner so that it fits below the overlay
						int percent = (UiManager.getInstance().getAreaHeight() - getHeight())
								* 100 / getScale() * 100 / image.getHeight();
						if (100 < percent)
							percent = 100;
						final int w1p = image.getWidth() * percent / 100;
						final int h1p = percent * image.getHeight() / 100;
						g.drawCommand(image, wp / 2 - w1p / 2, ey + 1, w1p, h1p,
								0, 0, image.getWidth(), image.getHeight());
						final int xp = wp / 2 - w1p / 2;
						// Registers the banner as type-14 touch sprite in absolute coordinates,
						// matching handleEvent's banner case.
						createSprite(14, g.getTranslateX() + xp, g.getTranslateY() + (ey + 1),
								w1p, h1p, 0, null);
					} catch (Exception ex) {
						return;
					} finally {
						g.translate(0, 0);
						g.setAlpha(100);
					}
				}
			}
		} catch (Exception ex) {
			// Any failure while picking or drawing banners resets the selection to banner 0.
			bannerIndex = 0;
		}
	}

	@Override
	public final boolean isAnimating() {
		return false;
	}

	@Override
	public final void onHide() {
	}

	/**
	 * draw handles 0, 1 and 2; handleEvent also sets 0 or 1 from the toggles.
	 */
	public final void setLayoutMode(int layoutMode) {
		this.layoutMode = layoutMode;
	}

	public final int getLayoutMode() {
		return layoutMode;
	}
}
