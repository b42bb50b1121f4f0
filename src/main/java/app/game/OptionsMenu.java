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

/**
 * Options screen. Each view's tag selects the branch in applyOption.
 */
public final class OptionsMenu extends MenuScreen {
   static OptionsMenu instance;
   private Slider musicSlider;
   private Slider soundSlider;
   private int savedVolume;

   public OptionsMenu() {
      super();
      OptionsMenu.instance = this;
   }

   /**
    * Row order is min icon, bar, max icon. maxTag goes on the max icon and minTag on the min icon.
    */
   private Container buildSlider(final Slider progressBar2, final int maxTag, final int minTag) {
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
      row.addChild((View)minButton);
      row.addChild((View)progressBar2);
      row.addChild((View)maxButton);
      return row;
   }

   /**
    * Tags: 1 back, 2 shaking checkbox, 3 sound bar, 4 music bar, 5/6 sound max/min, 7/8 music
    * max/min. Bar values 0..10 are scaled by 10.
    */
   private void applyOption(final int n, final int n2) {
      boolean checked = true;
      switch (n) {
         case 1: {
            // Music level is applied to the platform at once but only stored into GameMain.musicVolume
            // here, on leaving.
            GameMain.musicVolume = this.savedVolume;
            MainMenu.instance.updateMusic();
            ((MenuScreen)this).goBack();
            break;
         }
         case 2: {
            if (n2 == 0) {
               checked = false;
            }
            // Clears bit 0 and then sets it from the checkbox, leaving the other flag bits alone.
            GameMain.flags = ((GameMain.flags & 0xFFFFFFFE) | (checked ? 1 : 0));
            UiHelper.playClick();
            break;
         }
         case 3: {
            // Sound level is stored and applied right away. For example, bar value 7 gives 70.
            GameMain.soundVolume = n2 * 10;
            Platform.setScale(1, GameMain.soundVolume);
            break;
         }
         case 4: {
            this.savedVolume = n2 * 10;
            Platform.setScale(0, this.savedVolume);
            break;
         }
         case 5: {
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
   public final void onKeyDown(final int n) {
      // Key code 19 takes the same path as the back item, so the music level is committed.
      if (n == 19) {
         this.applyOption(1, 0);
      }
   }

   @Override
   public final void onEvent(final int n, final Object source, final Object data) {
      // The source's tag selects the option. The event code is the value: bar progress or checkbox
      // state.
      this.applyOption(((View)source).getTag(), n);
   }

   @Override
   protected final void layoutItems(final RootGroup root, final Container container) {
      container.setLayout(new BoxLayout(0, 2));
      final int quality = Platform.getQuality(0);
      final int quality2 = Platform.getQuality(1);
      final TextWrapper font = FontBank.fontAt(10);
      final Image image = Resources.getImage(21);
      final Image sub = QuadRenderer.offsetRegion(image, 0, 0, image.getWidth(), image.getHeight());
      sub.setDrawMode(-2139062144);
      final Image image2 = Resources.getImage(20);
      final Image image3 = Resources.getImage(19);
      final Margins margins = new Margins();
      margins.paddingLeft = 8;
      margins.paddingRight = 8;
      // All three rows share this layout and margins2.
      final BoxLayout layout = new BoxLayout(0, 2);
      final Margins margins2 = new Margins();
      margins2.paddingLeft = 6;
      margins2.paddingRight = 6;
      margins2.offsetX = 5;
      final Container musicRow = new Container();
      musicRow.setLayout(layout);
      musicRow.setLayoutParams(margins2);
      final Label label = new Label();
      label.setText(Platform.encodeName("Music"), font);
      label.setLayoutParams(margins);
      musicRow.addChild((View)label);
      (this.musicSlider = new Slider()).setTag(4);
      this.musicSlider.setPadding(8);
      this.musicSlider.setMaximum(10);
      // Platform level 0..100 becomes 0..10 segments; 75 gives 7. Channel 0 is the one case 4
      // writes through setScale.
      this.musicSlider.setProgress(quality / 10);
      this.musicSlider.setTracks(sub, image);
      this.musicSlider.attach(this);
      musicRow.addChild((View)this.buildSlider(this.musicSlider, 7, 8));
      container.addChild((View)musicRow);
      final Container soundRow = new Container();
      soundRow.setLayout(layout);
      soundRow.setLayoutParams(margins2);
      final Label label2 = new Label();
      label2.setText(Platform.encodeName("Sounds"), font);
      label2.setLayoutParams(margins);
      soundRow.addChild((View)label2);
      (this.soundSlider = new Slider()).setTag(3);
      this.soundSlider.setPadding(8);
      this.soundSlider.setMaximum(10);
      this.soundSlider.setProgress(quality2 / 10);
      this.soundSlider.setTracks(sub, image);
      this.soundSlider.attach(this);
      soundRow.addChild((View)this.buildSlider(this.soundSlider, 5, 6));
      container.addChild((View)soundRow);
      final Container shakeRow = new Container();
      shakeRow.setLayout(layout);
      shakeRow.setLayoutParams(margins2);
      final Label label3 = new Label();
      label3.setText(Platform.encodeName("Shaking"), font);
      label3.setLayoutParams(margins);
      shakeRow.addChild((View)label3);
      final Checkbox checkbox = new Checkbox();
      checkbox.setTag(2);
      checkbox.setChecked(GameMain.isShakingOn(1));
      checkbox.setIcons(image2, image3);
      checkbox.attach(this);
      shakeRow.addChild((View)checkbox);
      container.addChild((View)shakeRow);
   }

   @Override
   protected final void onLayoutHook(final RootGroup root, final Container container) {
      final View menuItem = (View)MenuScreen.addMenu(container);
      menuItem.setTag(1);
      menuItem.attach(this);
   }

   @Override
   public final void onEnter() {
      super.onEnter();
      // Snapshot of the stored music level, which case 4 overwrites while the screen is open.
      this.savedVolume = GameMain.musicVolume;
   }

   @Override
   protected final void loadAssets() {
      // Reached only while no scene exists, so the scene is built once per instance.
      this.setScene(this.buildScene(0));
   }

   @Override
   protected final Bounds createBackdrop() {
      final Bounds bounds = new Bounds();
      final int n = MenuScreen.screenWidth * 95 / 100;
      // Top margin is 10 instead of 40, and bottom stays 40. Height 320 gives 270.
      bounds.set((MenuScreen.screenWidth - n) / 2, 10, n, MenuScreen.screenHeight - 40 - 10);
      return bounds;
   }
}
