/*
 * Online leaderboard screen that submits the player's best unsent score, fetches the top ten
 * entries, and lets the player switch the period and edit a profile name. refreshState runs a
 * small state machine. Each network request it starts ends in a ScoreService event handled by
 * onEvent, which either advances by calling refreshState again or drops back to state 0. The name
 * dialog is polled in update. Scores are tracked per mode in one-slot arrays, and bestScores is
 * persisted to file 2 through the static saveScores and loadScores called by GameMain.
 */
package app.game;

import mojo.Bounds;
import mojo.FontBank;
import mojo.InputCallback;
import mojo.Matrix;
import mojo.NumberWriter;
import mojo.Platform;
import mojo.TextBuilder;
import mojo.TextWrapper;
import mojo.TextWriter;
import mojo.layout.BoxLayout;
import mojo.layout.Container;
import mojo.layout.Divider;
import mojo.layout.Label;
import mojo.layout.Margins;
import mojo.layout.RootGroup;
import mojo.layout.View;
import mojo.lobby.Profile;
import mojo.lobby.ScoreEntry;
import mojo.lobby.ScoreService;
import mojo.util.ByteStream;
import mojo.util.Resources;

public final class LeaderboardScreen extends MenuScreen {
  InputListener returnScreen;
  public static LeaderboardScreen instance;
  /**
   * Indexed by mode, but only mode 0 is used. lastScores holds the last score sent to the server
   * and is kept only in memory; bestScores holds the best score not yet sent and is the one saved
   * to file 2.
   */
  private static int [] lastScores = new int [1];
  private static int [] bestScores = new int [1];

  private static ByteStream scoreBuffer = new ByteStream(20);

  private Margins rowStyle, bodyStyle, headerStyle;
  private int state;
  /**
   * connectedLayout starts as an empty root and is replaced by a built scene once scores arrive;
   * offlineLayout is built once in loadAssets.
   */
  private RootGroup connectedLayout, offlineLayout;
  /**
   * draftProfile carries the edits sent with updateProfile and is copied into selectedProfile only
   * when the server accepts them.
   */
  private Profile selectedProfile, draftProfile;
  private int selectedMode, period;
  private ScoreService connection;
  private ScoreEntry [] scores;

  private InputCallback nameDialog;

  private static Matrix spinnerMatrix = new Matrix();
  private String statusText;
  private boolean showSpinner;
  private TextWriter statusLabel;

  public LeaderboardScreen() {
    instance = this;
    draftProfile = new Profile();

    selectedMode = 0;
    // Weekly is the default period, matching tag 4 in onEvent.
    period = 2;
    connection = new ScoreService("totemo");
    connection.attach(this);
  }

  private Label addRow(Container parent, int tag, String text, TextWrapper fontElegant, int color, Margins pad) {
    Label row = createRow(parent, text, fontElegant, color, pad);
    row.setGravity(48);
    row.setTag(tag);
    row.setVisible(true);
    row.attach(this);
    return row;
  }

  private static Label createRow(Container c, String text, TextWrapper tw, int color, Margins pad) {
    Label w = new Label();
    w.setLayoutParams(pad);
    w.setText(text, tw);
    w.setColor(color);
    c.addChild(w);
    return w;
  }

  /**
   * A null message hides the status text; the spinner is drawn independently whenever showLoader
   * is true. The renderer is created once and reused.
   */
  private void showStatus(String msg, boolean showLoader) {
    statusText = msg;
    showSpinner = showLoader;
    if (statusText != null) {
      if (statusLabel == null) {
        statusLabel = FontBank.fontAt(6).newRenderer();
      }
      statusLabel.appendString(statusText, 0);
    }
  }

  /**
   * Repeated taps on the selected period are ignored. A change reruns the whole flow, so a pending
   * score is still sent before the new period is fetched.
   */
  private void setPeriod(int value) {
    if (period != value) {
      period = value;
      UiHelper.playClick();
      refreshState();
    }
  }

  /**
   * The layout is a version byte of 0 followed by one int. loadScores skips the byte and reads the
   * int back, so both methods must change together.
   */
  public static void saveScores() {
    scoreBuffer.reset();
    scoreBuffer.writeByte(0);
    scoreBuffer.writeInts(bestScores, 0, 1);
    Platform.writeFile(2, scoreBuffer.getData());
  }

  public static void loadScores() {
    byte [] dat = Platform.loadBytes(2);
    if (dat != null) {
      ByteStream buf = new ByteStream();
      buf.wrap(dat, 0, dat.length);

      // Version
      buf.readByte();
      buf.readInts(bestScores, 0, 1);
    }
  }


  // Finite state machine for submitting scores and fetching the latest
  // leaderboard data.
  // 0 = In leaderboard screen
  // 1 = Connecting to server
  // 2 = Submitting new score
  // 3 = Refreshing the leaderboard
  // 4 = Updating profile
  // 5 = Display input dialog for entering name
  private void refreshState() {
    // Each branch ends in a network request or dialog whose outcome arrives later, in onEvent or
    // update.
    if (!connection.isLoggedIn()) {
      state = 1;
      showStatus(Platform.encodeName("Connecting"), true);
      connection.openSession();
    } else {
      // A profile without a model has never been submitted, so ask for a name first.
      if (selectedProfile.model == null) {
        nameDialog = Platform.showTextInput(Platform.encodeName("Edit Name"), null, selectedProfile.name, 0, 20);
        state = 5;
        showStatus(null, false);
      } else {
        // For example, bestScores[0] = 700 sends 700 first; once it is sent it is cleared, and the
        // next pass takes the fetch branch.
        int score = bestScores[selectedMode];
        if (score > 0) {
          state = 2;
          showStatus(Platform.encodeName("Connecting"), true);
          connection.sendScore(selectedMode, score);
        } else {
          state = 3;
          showStatus(Platform.encodeName("Connecting"), true);
          connection.getScores(period, selectedMode, 10);
        }
      }
    }
  }

  @Override
  public final void onEvent(int kind, Object source, Object response) {
    if (source == connection) {
      switch (kind) {
        case ScoreService.TASK_OPEN_SESSION_COMPLETE:
          // The session's profile becomes the selected one, and refreshState then picks the next
          // step.
          selectedProfile = (Profile) response;
          refreshState();
          break;

        case ScoreService.TASK_OPEN_SESSION_FAILED:
        case ScoreService.TASK_SEND_SCORE_FAILED:
        case ScoreService.TASK_GET_SCORES_FAILED:
        case ScoreService.TASK_GET_PROFILE_FAILED:
          if (scene == connectedLayout) {
            // Fall back to the offline view.
            setScene(offlineLayout);
            showStatus(null, false);
          } else {
            showStatus(Platform.encodeName("Connection failed"), false);
          }
          state = 0;
          break;

        // Moving the score into lastScores and zeroing bestScores stops it being resent. It also
        // makes recordScore ignore later scores that do not beat it.
        case ScoreService.TASK_SEND_SCORE_COMPLETE:
          int score = bestScores[selectedMode];
          lastScores[selectedMode] = score;
          bestScores[selectedMode] = 0;
          refreshState();
          break;

        case ScoreService.TASK_UPDATE_PROFILE_COMPLETE:
          selectedProfile.copyFrom(draftProfile);
          refreshState();
          break;

        // A rejected profile update reopens the dialog with the rejected name and the reason.
        case ScoreService.TASK_UPDATE_PROFILE_FAILED:
          nameDialog = Platform.showTextInput(Platform.encodeName("Edit Name"), Platform.encodeName("Username has already been taken"), draftProfile.name, 0, 20);
          state = 5;
          showStatus(null, false);
          break;

        case ScoreService.TASK_GET_SCORES_COMPLETE:
          scores = (ScoreEntry [])response;
          setScene(buildScene(0));
          // Showing the fetched scores ends the flow in state 0, which makes the buttons respond
          // again.
          state = 0;
          showStatus(null, false);
          break;
        default:
          break;
      }
    } else if (state == 0) {
      switch (((View)source).getTag()) {
        case 1:
          // Back
          UiHelper.playClick();
          GameMain.instance.switchScreen(returnScreen);
          break;
        case 3:
          // Daily
          setPeriod(1);
          break;
        case 4:
          // Weekly
          setPeriod(2);
          break;
        case 5:
          // All time
          setPeriod(3);
          break;
        case 6:
          // Survival
          if (selectedMode != 0) {
            selectedMode = 0;
            UiHelper.playClick();
            refreshState();
          }
          break;
        case 2:
          // Edit profile
          nameDialog = Platform.showTextInput(Platform.encodeName("Edit Name"), null, selectedProfile.name, 0, 20);
          state = 5;
          break;
      }
    }
  }

  @Override
  protected final void layoutItems(RootGroup root, Container c) {
    c.setLayout(new BoxLayout(2, 2));

    // Header
    if (scores == null) {
      // Error
      TextWrapper fontElegant = FontBank.fontAt(7);
      createRow(c, Platform.encodeName("Connection failed"), fontElegant, 0xffffffff, headerStyle);
    } else {
      TextWrapper fontElegant = FontBank.fontAt(7);
      Container mode = new Container();
      BoxLayout modeLayout = new BoxLayout(10, 1);

      // Survival tab
      Container survival = new Container();
      survival.setLayout(modeLayout);
      survival.setLayoutParams(Margins.of(1, 5));
      // Selected tabs are drawn white and the others grey; the tags match the cases in onEvent.
      addRow(survival, 6, Platform.encodeName("SURVIVAL"), fontElegant, selectedMode == 0 ? 0xffffffff : 0xffbbbbbb, Margins.FILL);
      mode.addChild(survival);

      // Time tab
      Container time = new Container();
      time.setLayout(modeLayout);
      time.setLayoutParams(Margins.of(2, 5));
      addRow(time, 3, Platform.encodeName("DAILY"), fontElegant, period == 1 ? 0xffffffff : 0xffbbbbbb, Margins.FILL);
      addRow(time, 4, Platform.encodeName("WEEKLY"), fontElegant, period == 2 ? 0xffffffff : 0xffbbbbbb, Margins.FILL);
      addRow(time, 5, Platform.encodeName("ALL TIME"), fontElegant, period == 3 ? 0xffffffff : 0xffbbbbbb, Margins.FILL);
      mode.addChild(time);

      Margins p = new Margins();
      p.alignY = 5;
      p.alignX = 5;
      p.heightMode = 0;
      p.height = 14 + fontElegant.getHeight();
      mode.setLayoutParams(p);
      c.addChild(mode);

      // Rows
      for (int i = 0; i < scores.length; i++) {
        ScoreEntry se = scores[i];
        // The player's own entry is highlighted green by comparing names.
        int color = se.user.equals(selectedProfile.name) ? 0xff00ff00 : 0xffffffff;
        TextWrapper f = FontBank.fontAt(5);
        BoxLayout layout = new BoxLayout(6, 1);

        p = new Margins();
        p.alignY = 5;
        p.alignX = 5;
        p.setWidthAndMode(100, 1);
        p.setCompact(18, 0);
        BoxLayout l = new BoxLayout(4, 1);
        Margins bp = new Margins();
        bp.setWidthAndMode(8, 2);
        bp.alignX = 5;
        Margins b = new Margins();
        b.alignX = 1;
        Margins rowMargins = new Margins();
        rowMargins.setWidthAndMode(1, 2);
        rowMargins.alignX = 0;
        Container row = new Container();
        row.setLayout(l);
        row.setLayoutParams(p);
        // Ranks are shown one-based.
        createRow(row, String.valueOf(se.rank + 1), f, color, rowMargins);

        Container body = new Container();
        body.setLayout(layout);
        body.setLayoutParams(bp);
        createRow(body, se.user, f, color, b);
        // For example, an age of 90061 gives 1 day, 1 hour and 1 minute and shows "1d 1h ago".
        // Minutes appear only when hours is 0, so 86520 shows "1d 2m ago" and 3000 shows "50m
        // ago".
        int secs = se.age; // in seconds
        int mins = secs / 60 % 60;
        int hours = secs / 60 / 60 % 24;
        int days = secs / 60 / 60 / 24;
        TextBuilder t = new TextBuilder();
        if (days > 0) {
          NumberWriter.writeDecimal(t, days);
          t.append("d ");
        }
        if (hours > 0) {
          NumberWriter.writeDecimal(t, hours);
          t.append("h ");
        } else {
          NumberWriter.writeDecimal(t, mins);
          t.append("m ");
        }
        t.append("ago");
        createRow(body, t.toString(), f, 0xffcfcbc2, b);
        row.addChild(body);

        createRow(row, String.valueOf(se.value), f, color, rowMargins);

        c.addChild(row);

        Divider divider = new Divider();
        divider.setColor(0x80808080);
        c.addChild(divider);
      }
    }
  }

  @Override
  protected final void onLayoutHook(RootGroup root, Container c) {
    View w = addMenu(c);
    w.setTag(1);
    w.attach(this);

    // The Profile button is added only to roots tagged 0.
    if (root.getTag() == 0) {
      w = addSecondaryItem(c, Platform.encodeName("Profile"), null);
      w.setTag(2);
      w.attach(this);
    }
  }

  @Override
  public final void update() {
    super.update();

    // The name dialog is polled every frame until it is no longer pending.
    if (state == 5) {
      if (!nameDialog.isPending()) {
        boolean noChange;
        boolean cancel = nameDialog.wasCancelled();
        String name = nameDialog.getText();
        // A cancel, a blank name or an unchanged name counts as no change.
        noChange = cancel | (name == null || name.trim().length() == 0 || selectedProfile.name.equals(name));
        // In the connected scene the profile is sent even without a name change, which fills in
        // model, system and language. Once the profile has a model, refreshState no longer sends
        // it to the name dialog.
        if (scene == connectedLayout || !noChange) {
          draftProfile.copyFrom(selectedProfile);
          if (!noChange) {
            draftProfile.name = name;
          }
          // Update phone details
          if (draftProfile.model == null) {
            draftProfile.model = Platform.getModel();
          }
          if (draftProfile.system == null) {
            draftProfile.system = Platform.getSystemVersion();
          }
          if (draftProfile.language == null) {
            draftProfile.language = Platform.getLanguage();
          }
          state = 4;
          showStatus(Platform.encodeName("Connecting"), true);
          connection.updateProfile(draftProfile);
        } else {
          // If the user canceled this input, return to the menu now.
          state = 0;
          showStatus(null, false);
        }
      }
    }
  }

  @Override
  protected final void loadAssets() {
    rowStyle = new Margins();
    rowStyle.alignX = 1;
    rowStyle.paddingTop = 3;
    bodyStyle = new Margins();
    bodyStyle.alignX = 2;
    bodyStyle.paddingTop = 3;
    headerStyle = new Margins();
    headerStyle.alignY = 5;
    headerStyle.alignX = 5;
    headerStyle.paddingTop = 5;
    headerStyle.paddingBottom = 5;

    connectedLayout = new RootGroup();
    offlineLayout = buildScene(1);
  }

  public final void recordScore(int mode, int score) {
    selectedMode = 0;

    // For example, with lastScores[0] = 500, a 400 is ignored, while a 700 raises bestScores[0] to
    // 700 unless a higher unsent score is already there. The mode argument is not used, and mode 0
    // is always selected.
    if (score > lastScores[0]) {
      bestScores[0] = Math.max(bestScores[0], score);
    }
  }

  @Override
  public final void draw() {
    super.draw();
    if (showSpinner) {
      // One of 12 rotation steps, advancing every 3 ticks.
      int frame = tick / 3 % 12;
      spinnerMatrix.setIdentity();
      spinnerMatrix.setRotation(frame * 205887 / 6);
      Resources.getImage(18).drawTransformed(12, 12, 48, spinnerMatrix);
    }
    if (statusText != null) {
      statusLabel.drawAt(12 + 12, 12, 33);
    }
  }

  @Override
  protected final Bounds createBackdrop() {
    // Centre the leaderboard horizontally at 85% of the screen width.
    Bounds fit = new Bounds();
    // For example, a screenWidth of 480 gives a width of 408 at x 36, 4 pixels from the top, with
    // a height of screenHeight - 44.
    int des = 85;
    int wid = screenWidth * des / 100;
    int pad = 4;
    fit.set((screenWidth - wid) / 2, pad, wid, screenHeight - 40 - pad);
    return fit;
  }

  @Override
  public final void onEnter() {
    super.onEnter();
    // Without a network, the offline scene is shown and no session is opened. Otherwise the empty
    // connected scene is shown while refreshState connects.
    if (!Platform.isNetworkConnected()) {
      setScene(offlineLayout);
      state = 0;
    } else {
      setScene(connectedLayout);
      refreshState();
    }
  }
}
