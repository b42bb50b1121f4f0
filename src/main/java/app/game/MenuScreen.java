/*
 * Base for menu screens. It builds a layout tree, routes pointer and key input into it, and draws
 * an animated background under it. Subclasses fill the tree through layoutItems and onLayoutHook
 * and supply the scene through loadAssets, which onEnter calls only while no scene is set. Shared
 * static state holds the screen size, a tick counter advanced by update, and the timing of a
 * background phase that alternates between a still image and a cross-fade with a glow image and a
 * spinner.
 */
package app.game;

import javax.microedition.khronos.opengles.GL10;

import mojo.Bounds;
import mojo.FontBank;
import mojo.GlRenderer;
import mojo.InterpolatedCurve;
import mojo.Platform;
import mojo.Image;
import mojo.TextWrapper;
import mojo.layout.Container;
import mojo.layout.ImageView;
import mojo.layout.Label;
import mojo.layout.LinearLayout;
import mojo.layout.Margins;
import mojo.layout.Panel;
import mojo.layout.RootGroup;
import mojo.layout.UnionLayout;
import mojo.layout.View;
import mojo.util.RandomUtil;
import mojo.util.Resources;

public class MenuScreen extends InputListener {
   /**
    * Bit n is set while key n is held; Java uses only the low five bits of the shift, so codes of
    * 32 and above wrap onto lower bits.
    */
   private static int keyFlags;
   private static int animTime;
   static int tick;
   static int screenWidth;
   static int screenHeight;
   private static Image phaseImage;
   private static Image glowImage;
   private static FrameSequence progressBar;
   private static int phaseEnd;
   private static InterpolatedCurve sequence;
   private static FrameSequence spinner;
   private static final int[] sampleBuffer = new int[4];
   protected RootGroup scene;
   private boolean hasGuide;
   protected InputListener nextScreen = MainMenu.instance;

   /**
    * Wraps an optional label and an optional icon, each with padding 4, in a panel. A null text or
    * icon skips that child, so both null gives an empty panel.
    */
   private static Panel buildItem(final String text, final Image icon) {
      final Panel panel = new Panel();
      final Margins margins = new Margins();
      margins.setPaddingAll(4);
      if (text != null) {
         final TextWrapper wrapper = FontBank.fontAt(9);
         final Label label = new Label();
         label.setVisible(false);
         label.setText(text, wrapper);
         label.setLayoutParams(margins);
         panel.addChild(label);
      }
      if (icon != null) {
         final ImageView image = new ImageView();
         image.setVisible(false);
         image.setImage(icon);
         image.setLayoutParams(margins);
         panel.addChild(image);
      }
      return panel;
   }

   public static View addMenu(final Container parent) {
      return addMenuItem(parent, Platform.encodeName("Menu"), null);
   }

   public static View addMenuItem(final Container parent, final String text, final Image icon) {
      final Panel item = buildItem(text, icon);
      item.setLayoutParams(Margins.of(1, 4));
      parent.addChild(item);
      return item;
   }

   public static View addSecondaryItem(final Container parent, final String text, final Image icon) {
      final Panel item = buildItem(text, icon);
      item.setLayoutParams(Margins.of(2, 4));
      parent.addChild(item);
      return item;
   }

   @Override
   public void onKeyDown(final int n) {
      keyFlags |= 1 << n;
   }

   @Override
   public void onPointerDown(final int x, final int y) {
      if (this.scene != null) {
         this.scene.onPress(x, y);
      }
   }

   public final void setScene(final RootGroup scene) {
      this.scene = scene;
   }

   protected void layoutItems(final RootGroup root, final Container container) {
   }

   @Override
   public void update() {
      // animTime advances 33 per update, so 30 updates add 990.
      ++tick;
      animTime += 33;
   }

   @Override
   public final void onKeyUp(final int n) {
      keyFlags &= ~(1 << n);
   }

   @Override
   public void onPointerUp(final int x, final int y) {
   }

   protected void onLayoutHook(final RootGroup root, final Container container) {
   }

   /**
    * Builds a root holding a content container placed by createBackdrop and a full-screen guide
    * container. The subclass hooks fill both before they are attached, so content is always added
    * first and the guide follows only when it has children.
    */
   public final RootGroup buildScene(final int tag) {
      final RootGroup root = new RootGroup();
      root.setTag(tag);
      root.setLayout(new UnionLayout());
      root.setBounds(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
      final Container guide = new Container();
      guide.setBounds(0, 0, MenuScreen.screenWidth, MenuScreen.screenHeight);
      guide.setLayoutParams(Margins.FILL);
      final Bounds bounds = createBackdrop();
      final Container content = new Container();
      content.setBounds(bounds);
      content.setLayoutParams(Margins.FILL);
      content.setLayout(new LinearLayout(0, 2));
      this.layoutItems(root, content);
      this.onLayoutHook(root, guide);
      root.addChild(content);
      this.hasGuide = !guide.isEmpty();
      // The full-screen guide layer is only attached when a subclass put something in it.
      if (this.hasGuide) {
         root.addChild(guide);
      }
      root.invalidate();
      return root;
   }

   @Override
   public void draw() {
      this.animateIntro();
      if (this.scene != null) {
         // Resets to blend mode 0 because animateIntro can leave additive blending set.
         Sprite.applyBlend(GlRenderer.instance, 0);
         this.scene.draw();
      }
   }

   @Override
   public void onPointerMove(final int x, final int y) {
      this.scene.onDrag(x, y);
   }

   @Override
   public void onEnter() {
      // Screen size is refreshed on every entry before any scene is built, since buildScene and
      // createBackdrop read it.
      MenuScreen.screenWidth = Platform.getTargetWidth();
      MenuScreen.screenHeight = Platform.getTargetHeight();
      if (this.scene == null) {
         this.loadAssets();
      }
   }

   protected void loadAssets() {
      // These statics load once for all menu screens. The first phase ends 200 ticks from now,
      // varied by randomSpread with 30.
      if (MenuScreen.phaseImage == null) {
         MenuScreen.phaseImage = Platform.loadBitmapTexture(Resources.getString(34));
         MenuScreen.glowImage = Platform.loadBitmapTexture(Resources.getString(35));
         MenuScreen.progressBar = (FrameSequence)TypeRegistry.get(26);
         MenuScreen.sequence = (InterpolatedCurve)TypeRegistry.get(27);
         MenuScreen.phaseEnd = MenuScreen.tick + RandomUtil.randomSpread(200, 30);
      }
   }

   protected void animateIntro() {
      if (MenuScreen.tick < MenuScreen.phaseEnd) {
         MenuScreen.phaseImage.drawMatrix(UiHelper.backgroundMatrix);
      }
      else if (MenuScreen.tick >= MenuScreen.phaseEnd) {
         // This runs on the first tick of a phase that is drawn (no frame is drawn while a web
         // dialog is open). It picks the spinner from registry entry 28 plus RandomUtil.nextUpTo(4).
         if (MenuScreen.spinner == null) {
            UiHelper.playRandomSound(140, 3);
            (MenuScreen.spinner = (FrameSequence)TypeRegistry.get(RandomUtil.nextUpTo(4) + 28)).reset();
         }
         // Counts ticks since the phase began; it is 0 on the first cross-fade frame.
         final int phaseTime = MenuScreen.tick - MenuScreen.phaseEnd;
         // The cross-fade covers phaseTime up to and including the curve's last key, because the
         // end test is strictly greater.
         if (phaseTime > MenuScreen.sequence.getLastKey()) {
            // Sequence finished: schedule the next one and draw the plain image.
            MenuScreen.phaseEnd = MenuScreen.tick + RandomUtil.randomSpread(200, 30);
            // Clearing spinner makes the next phase pick a new one and play a new sound.
            MenuScreen.spinner = null;
            // Restores full white because the cross-fade left a grey tint on the shared image.
            MenuScreen.phaseImage.setColor(-1);
            MenuScreen.phaseImage.drawMatrix(UiHelper.backgroundMatrix);
         }
         else {
            // Cross-fade between the base image and the additive glow image.
            MenuScreen.sequence.evaluate(phaseTime, MenuScreen.sampleBuffer);
            final int glow = MenuScreen.sampleBuffer[0];
            // glow is 16.16. At 16384, baseLevel is 191 and glowLevel is 63, so the two levels
            // always sum to about 255.
            final int baseLevel = (65536 - glow) * 255 / 65536;
            final int glowLevel = glow * 255 / 65536;
            // Packs an opaque grey ARGB value: 0xFF, then baseLevel in each colour byte.
            MenuScreen.phaseImage.setColor(baseLevel | (baseLevel << 8 | 0xFF000000 | baseLevel << 16));
            MenuScreen.phaseImage.drawMatrix(UiHelper.backgroundMatrix);
            // Additive blending lets the glow image brighten the base instead of covering it.
            GlRenderer.instance.setBlend(GL10.GL_ONE, GL10.GL_ONE);
            MenuScreen.glowImage.setColor(glowLevel | (glowLevel << 8 | 0xFF000000 | glowLevel << 16));
            MenuScreen.glowImage.drawMatrix(UiHelper.backgroundMatrix);
            MenuScreen.spinner.update();
            MenuScreen.spinner.draw();
         }
      }
      // The progress bar updates and draws after every branch, over the background.
      MenuScreen.progressBar.update();
      MenuScreen.progressBar.draw();
   }

   protected Bounds createBackdrop() {
      final Bounds bounds = new Bounds();
      final int width = MenuScreen.screenWidth * 95 / 100;
      // Content takes 95% of the width, centred, with 40 pixels kept clear at top and bottom. At
      // 800 by 480 the arguments are 20, 40, 760, 400.
      bounds.set((MenuScreen.screenWidth - width) / 2, 40, width, MenuScreen.screenHeight - 40 - 40);
      return bounds;
   }

   public final void goBack() {
      // nextScreen defaults to the MainMenu.instance value read when this screen was constructed.
      GameMain.instance.switchScreen(this.nextScreen);
      UiHelper.playClick();
   }
}
