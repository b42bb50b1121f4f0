/*
 * Options screen with music and sound sliders, each flanked by min and max buttons, plus a shaking
 * checkbox and a menu item. Every control reports through onEvent, which passes the view's tag and
 * value to applyOption. Sound level is stored in GameMain as soon as it changes. The music level
 * waits in savedVolume, which onEnter seeds from GameMain.musicVolume.
 */
package app.game;

import mojo.Bounds;
import mojo.FontBank;
import mojo.Platform;
import mojo.QuadRenderer;
import mojo.Image;
import mojo.TextWrapper;
import mojo.layout.BoxLayout;
import mojo.layout.Checkbox;
import mojo.layout.Container;
import mojo.layout.ImageView;
import mojo.layout.Label;
import mojo.layout.Margins;
import mojo.layout.Slider;
import mojo.layout.RootGroup;
import mojo.layout.View;
import mojo.util.Resources;

public final class OptionsMenu extends MenuScreen {
   /**
    * Set by the constructor, so it holds the most recently built options screen.
    */
   static OptionsMenu instance;
   private Slider musicSlider;
   private Slider soundSlider;
   private int savedVolume;

   public OptionsMenu() {
      super();
      OptionsMenu.instance = this;
   }

   /**
    * Lays out the min button, the slider and the max button in one row; their tags let applyOption
    * tell which end was pressed.
    */
   private Container buildSlider(final Slider slider, final int maxTag, final int minTag) {
      final Image maxIcon = Resources.getImage(23);
      final Image minIcon = Resources.getImage(22);
      final Container row = new Container();
      row.setLayout(new BoxLayout(4, 1));
      final ImageView maxButton = new ImageView();
      maxButton.setTag(maxTag);
      maxButton.setImage(maxIcon);
      maxButton.setVisible(true);
      maxButton.attach(this);
      final ImageView minButton = new ImageView();
      minButton.setTag(minTag);
      minButton.setImage(minIcon);
      minButton.setVisible(true);
      minButton.attach(this);
      row.addChild(minButton);
      row.addChild(slider);
      row.addChild(maxButton);
      return row;
   }

   /**
    * Dispatches on the view tag. Tag 1 leaves, 2 toggles shaking, 3 and 4 take slider values, and
    * 5 to 8 jump a slider to full or zero.
    */
   private void applyOption(final int tag, final int value) {
      boolean checked = true;
      switch (tag) {
         case 1: {
            // Music level is applied to the platform at once but only stored into GameMain.musicVolume
            // here, on leaving.
            GameMain.musicVolume = this.savedVolume;
            MainMenu.instance.updateMusic();
            this.goBack();
            break;
         }
         case 2: {
            // Any non-zero value counts as checked.
            if (value == 0) {
               checked = false;
            }
            // Only bit 0 of GameMain.flags changes: flags 6 with checked becomes 7, and 7
            // unchecked becomes 6.
            GameMain.flags = ((GameMain.flags & 0xFFFFFFFE) | (checked ? 1 : 0));
            UiHelper.playClick();
            break;
         }
         case 3: {
            // Slider step times ten gives the level, so step 7 becomes 70 on channel 1.
            GameMain.soundVolume = value * 10;
            Platform.setVolume(1, GameMain.soundVolume);
            break;
         }
         case 4: {
            this.savedVolume = value * 10;
            Platform.setVolume(0, this.savedVolume);
            break;
         }
         case 5: {
            // Tags 5 and 6 belong to the sound row and tags 7 and 8 to the music row, as wired in
            // layoutItems.
            this.soundSlider.setProgress(10);
            break;
         }
         case 6: {
            this.soundSlider.setProgress(0);
            break;
         }
         case 7: {
            this.musicSlider.setProgress(10);
            break;
         }
         case 8: {
            this.musicSlider.setProgress(0);
            break;
         }
      }
   }

   @Override
   public final void onKeyDown(final int keyCode) {
      // Key code 19 acts like the menu item: it stores the music level and leaves.
      if (keyCode == 19) {
         this.applyOption(1, 0);
      }
   }

   @Override
   public final void onEvent(final int value, final Object source, final Object data) {
      // source must be a View. Its tag picks the action, and value carries the slider step or
      // checkbox state.
      this.applyOption(((View)source).getTag(), value);
   }

   @Override
   protected final void layoutItems(final RootGroup root, final Container container) {
      container.setLayout(new BoxLayout(0, 2));
      final int musicLevel = Platform.getVolume(0);
      final int soundLevel = Platform.getVolume(1);
      final TextWrapper font = FontBank.fontAt(10);
      final Image fillImage = Resources.getImage(21);
      // The track is a full-size region of the fill image with colour -2139062144, which is
      // 0x80808080 in ARGB: half-transparent grey.
      final Image trackImage = QuadRenderer.offsetRegion(fillImage, 0, 0, fillImage.getWidth(), fillImage.getHeight());
      trackImage.setColor(-2139062144);
      final Image checkedIcon = Resources.getImage(20);
      final Image uncheckedIcon = Resources.getImage(19);
      final Margins labelMargins = new Margins();
      labelMargins.paddingTop = 8;
      labelMargins.paddingBottom = 8;
      // All three rows share this layout and rowMargins.
      final BoxLayout layout = new BoxLayout(0, 2);
      final Margins rowMargins = new Margins();
      rowMargins.paddingTop = 6;
      rowMargins.paddingBottom = 6;
      rowMargins.alignX = 5;
      final Container musicRow = new Container();
      musicRow.setLayout(layout);
      musicRow.setLayoutParams(rowMargins);
      final Label musicLabel = new Label();
      musicLabel.setText(Platform.encodeName("Music"), font);
      musicLabel.setLayoutParams(labelMargins);
      musicRow.addChild(musicLabel);
      (this.musicSlider = new Slider()).setTag(4);
      this.musicSlider.setPadding(8);
      this.musicSlider.setMaximum(10);
      // Platform level 0..100 becomes 0..10 segments; 75 gives 7. Channel 0 is the one case 4
      // writes through setVolume.
      this.musicSlider.setProgress(musicLevel / 10);
      this.musicSlider.setTracks(trackImage, fillImage);
      this.musicSlider.attach(this);
      musicRow.addChild(this.buildSlider(this.musicSlider, 7, 8));
      container.addChild(musicRow);
      final Container soundRow = new Container();
      soundRow.setLayout(layout);
      soundRow.setLayoutParams(rowMargins);
      final Label soundLabel = new Label();
      soundLabel.setText(Platform.encodeName("Sounds"), font);
      soundLabel.setLayoutParams(labelMargins);
      soundRow.addChild(soundLabel);
      (this.soundSlider = new Slider()).setTag(3);
      this.soundSlider.setPadding(8);
      this.soundSlider.setMaximum(10);
      // Reads channel 1 at build time, so level 40 gives step 4.
      this.soundSlider.setProgress(soundLevel / 10);
      this.soundSlider.setTracks(trackImage, fillImage);
      this.soundSlider.attach(this);
      soundRow.addChild(this.buildSlider(this.soundSlider, 5, 6));
      container.addChild(soundRow);
      final Container shakeRow = new Container();
      shakeRow.setLayout(layout);
      shakeRow.setLayoutParams(rowMargins);
      final Label shakeLabel = new Label();
      shakeLabel.setText(Platform.encodeName("Shaking"), font);
      shakeLabel.setLayoutParams(labelMargins);
      shakeRow.addChild(shakeLabel);
      final Checkbox checkbox = new Checkbox();
      checkbox.setTag(2);
      checkbox.setChecked(GameMain.isShakingOn(1));
      checkbox.setIcons(checkedIcon, uncheckedIcon);
      checkbox.attach(this);
      shakeRow.addChild(checkbox);
      container.addChild(shakeRow);
   }

   @Override
   protected final void onLayoutHook(final RootGroup root, final Container container) {
      // The menu item goes into the full-screen guide container, which makes buildScene attach it.
      // Tag 1 makes a press store the music level and leave.
      final View menuItem = MenuScreen.addMenu(container);
      menuItem.setTag(1);
      menuItem.attach(this);
   }

   @Override
   public final void onEnter() {
      super.onEnter();
      // Reset on every entry, so leaving without moving the music slider stores the value already
      // held.
      this.savedVolume = GameMain.musicVolume;
   }

   @Override
   protected final void loadAssets() {
      // Builds the scene with tag 0; MenuScreen.onEnter calls this only while no scene exists.
      this.setScene(this.buildScene(0));
   }

   @Override
   protected final Bounds createBackdrop() {
      final Bounds bounds = new Bounds();
      final int width = MenuScreen.screenWidth * 95 / 100;
      // Uses the same width rule as MenuScreen, but with 10 pixels at the top and 40 at the
      // bottom. A height of 480 gives y 10 and height 430.
      bounds.set((MenuScreen.screenWidth - width) / 2, 10, width, MenuScreen.screenHeight - 40 - 10);
      return bounds;
   }
}
