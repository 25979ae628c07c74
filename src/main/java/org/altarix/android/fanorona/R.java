package org.altarix.android.fanorona;

public final class R {
    public static final class array {
        public static final int skillLevelNames=0x7f090000;
    }
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int primaryTextColor=0x7f010001;
        public static final int secondaryTextColor=0x7f010002;
        public static final int keywords=0x7f010003;
        public static final int refreshInterval=0x7f010004;
    }
    public static final class color {
        public static final int board=0x7f060000;
        public static final int player1=0x7f060001;
        public static final int player2=0x7f060002;
        public static final int outline=0x7f060003;
        public static final int lines=0x7f060004;
        public static final int highlight=0x7f060005;
        public static final int player1_highlight=0x7f060006;
        public static final int player2_highlight=0x7f060007;
        public static final int touchedPlayer1=0x7f060008;
        public static final int touchedPlayer2=0x7f060009;
        public static final int activeOutline=0x7f06000a;
        public static final int board_cb=0x7f06000b;
        public static final int player1_cb=0x7f06000c;
        public static final int player2_cb=0x7f06000d;
        public static final int outline_cb=0x7f06000e;
        public static final int lines_cb=0x7f06000f;
        public static final int highlight_cb=0x7f060010;
        public static final int player1_highlight_cb=0x7f060011;
        public static final int player2_highlight_cb=0x7f060012;
        public static final int touchedPlayer1_cb=0x7f060013;
        public static final int touchedPlayer2_cb=0x7f060014;
        public static final int activeOutline_cb=0x7f060015;
        public static final int move_highlight=0x7f060016;
        public static final int move_highlight_cb=0x7f060017;
        public static final int achievement_bg=0x7f060018;
        public static final int achievement_text=0x7f060019;
    }
    public static final class dimen {
        public static final int app_defaultsize_w=0x7f070000;
        public static final int app_defaultsize_h=0x7f070001;
        public static final int app_minsize_w=0x7f070002;
        public static final int app_minsize_h=0x7f070003;
        public static final int trophy_ui_wh=0x7f070004;
        public static final int trophy_row_wh=0x7f070005;
        public static final int ach_row_padding=0x7f070006;
    }
    public static final class drawable {
        public static final int blue=0x7f020000;
        public static final int border=0x7f020001;
        public static final int colored_help=0x7f020002;
        public static final int colored_newgame=0x7f020003;
        public static final int colored_redo=0x7f020004;
        public static final int colored_settings=0x7f020005;
        public static final int colored_stop=0x7f020006;
        public static final int colored_undo=0x7f020007;
        public static final int empty=0x7f020008;
        public static final int emptywood=0x7f020009;
        public static final int envelope=0x7f02000a;
        public static final int footprint=0x7f02000b;
        public static final int help=0x7f02000c;
        public static final int icon=0x7f02000d;
        public static final int leaderboard=0x7f02000e;
        public static final int newgame=0x7f02000f;
        public static final int newicon=0x7f020010;
        public static final int privacypolicy=0x7f020011;
        public static final int red=0x7f020012;
        public static final int redo=0x7f020013;
        public static final int settings=0x7f020014;
        public static final int stone1=0x7f020015;
        public static final int stone1cb=0x7f020016;
        public static final int stone2=0x7f020017;
        public static final int stone2cb=0x7f020018;
        public static final int stop=0x7f020019;
        public static final int trophy=0x7f02001a;
        public static final int trophy_menu=0x7f02001b;
        public static final int trophy_outline=0x7f02001c;
        public static final int undo=0x7f02001d;
        public static final int wood50p=0x7f02001e;
    }
    public static final class id {
        public static final int undoMenuItem=0x7f0c0026;
        public static final int prefsMenuItem=0x7f0c002c;
        public static final int mainLayout=0x7f0c001c;
        public static final int board=0x7f0c0024;
        public static final int achievementsMenuItem=0x7f0c002b;
        public static final int newGameButton=0x7f0c001e;
        public static final int newGameMenuItem=0x7f0c0025;
        public static final int undoButton=0x7f0c001f;
        public static final int redoButton=0x7f0c0020;
        public static final int goFirstYesRadioButton=0x7f0c0005;
        public static final int goFirstNoRadioButton=0x7f0c0006;
        public static final int forcedMovesNoRadioButton=0x7f0c000a;
        public static final int forcedMovesYesRadioButton=0x7f0c0009;
        public static final int skillLevelSpinner=0x7f0c000d;
        public static final int startButton=0x7f0c000f;
        public static final int cancelButton=0x7f0c0010;
        public static final int achievementsListView=0x7f0c0002;
        public static final int leaderboardMenuItem=0x7f0c002a;
        public static final int rowTitleDescTextView=0x7f0c0001;
        public static final int rowTrophyImageView=0x7f0c0000;
        public static final int stopButton=0x7f0c0021;
        public static final int settingsButton=0x7f0c0022;
        public static final int helpButton=0x7f0c0023;
        public static final int stopMenuItem=0x7f0c0028;
        public static final int sendEmailMenuItem=0x7f0c002d;
        public static final int textView1=0x7f0c0011;
        public static final int imageView1=0x7f0c0015;
        public static final int tableLayout1=0x7f0c0013;
        public static final int tableRow1=0x7f0c0014;
        public static final int editName1=0x7f0c0016;
        public static final int imageView2=0x7f0c0018;
        public static final int tableRow2=0x7f0c0017;
        public static final int editName2=0x7f0c0019;
        public static final int helpMenuItem=0x7f0c0029;
        public static final int privacyPolicyMenuItem=0x7f0c002e;
        public static final int forcedMovesTableRow=0x7f0c0007;
        public static final int forcedMovesTextView=0x7f0c0008;
        public static final int acknowledgeLastUpdateButton=0x7f0c0012;
        public static final int redoMenuItem=0x7f0c0027;
        public static final int trophyImageView=0x7f0c001b;
        public static final int humanNameOKButton=0x7f0c001a;
        public static final int buttonBar=0x7f0c001d;
        public static final int tableLayout2=0x7f0c0003;
        public static final int skillLevelTableRow=0x7f0c000b;
        public static final int goFirstTableRow=0x7f0c0004;
        public static final int textView2=0x7f0c000c;
        public static final int startOrCancelTableRow=0x7f0c000e;
    }
    public static final class layout {
        public static final int achievement_row=0x7f030000;
        public static final int achievements=0x7f030001;
        public static final int ai_game_config=0x7f030002;
        public static final int announce_last_update=0x7f030003;
        public static final int human_name=0x7f030004;
        public static final int human_name_cb=0x7f030005;
        public static final int main=0x7f030006;
        public static final int main_cb=0x7f030007;
    }
    public static final class menu {
        public static final int menu=0x7f0b0000;
    }
    public static final class raw {
        public static final int cheer1=0x7f050000;
        public static final int cheer2=0x7f050001;
        public static final int cheer3=0x7f050002;
        public static final int player1_click=0x7f050003;
        public static final int player2_click=0x7f050004;
        public static final int tadah=0x7f050005;
    }
    public static final class string {
        public static final int hello=0x7f080000;
        public static final int fanorona=0x7f080002;
        public static final int app_name=0x7f080001;
        public static final int newGame=0x7f080003;
        public static final int undo=0x7f080004;
        public static final int redo=0x7f080005;
        public static final int humanWon=0x7f080006;
        public static final int humansTurn=0x7f080007;
        public static final int androidWon=0x7f080008;
        public static final int androidsTurn=0x7f080009;
        public static final int readHelpQuestion=0x7f08000a;
        public static final int readHelpYes=0x7f08000b;
        public static final int readHelpNo=0x7f08000c;
        public static final int helpURL=0x7f08000d;
        public static final int help=0x7f08000e;
        public static final int leaderboard=0x7f08000f;
        public static final int achievementsMenuItemLabel=0x7f080010;
        public static final int settings=0x7f080011;
        public static final int prefNameTitle=0x7f080012;
        public static final int prefNameSummary=0x7f080013;
        public static final int prefNameDefault=0x7f080014;
        public static final int enableSoundsTitle=0x7f080015;
        public static final int mail_not_configured=0x7f080017;
        public static final int sendEmail=0x7f080016;
        public static final int privacyPolicyMenuItemLabel=0x7f080018;
        public static final int privacy_policy=0x7f080019;
        public static final int privacy_policy_accept=0x7f08001a;
        public static final int defaultHumanName1=0x7f080022;
        public static final int defaultHumanName2=0x7f080023;
        public static final int defaultHumanName1cb=0x7f080024;
        public static final int defaultHumanName2cb=0x7f080025;
        public static final int loading_saved_game=0x7f08001b;
        public static final int humanNamesPrompt=0x7f08001c;
        public static final int humanNamesTitle=0x7f08001d;
        public static final int humanNameTurnFormat=0x7f08001e;
        public static final int humanWonTurnFormat=0x7f08001f;
        public static final int stone1ContentDescription=0x7f080020;
        public static final int stone2ContentDescription=0x7f080021;
        public static final int aiOrHumanPrompt=0x7f080026;
        public static final int aiChoice=0x7f080027;
        public static final int humanOnHumanChoice=0x7f080028;
        public static final int goFirstChoice=0x7f080029;
        public static final int goFirstYes=0x7f08002b;
        public static final int goFirstNo=0x7f08002c;
        public static final int skillLevelChoice=0x7f08002a;
        public static final int startGame=0x7f08002d;
        public static final int cancelNewGame=0x7f08002e;
        public static final int aiNewGameTitle=0x7f08002f;
        public static final int colorblindPrefTitle=0x7f080030;
        public static final int colorblindPrefSummary=0x7f080031;
        public static final int forcedMovesYes=0x7f080033;
        public static final int forcedMovesNo=0x7f080034;
        public static final int stop=0x7f080035;
        public static final int useForcedMoves=0x7f080032;
        public static final int ach_title_mega_capture=0x7f080038;
        public static final int ach_desc_mega_capture=0x7f080039;
        public static final int ach_title_big_capture=0x7f080036;
        public static final int ach_desc_big_capture=0x7f080037;
        public static final int ach_title_short_rampage=0x7f08003a;
        public static final int ach_desc_short_rampage=0x7f08003b;
        public static final int ach_title_long_rampage=0x7f08003c;
        public static final int ach_desc_long_rampage=0x7f08003d;
        public static final int ach_title_easy_win=0x7f08003e;
        public static final int ach_desc_easy_win=0x7f08003f;
        public static final int ach_title_medium_win=0x7f080040;
        public static final int ach_desc_medium_win=0x7f080041;
        public static final int ach_title_hard_win=0x7f080042;
        public static final int ach_desc_hard_win=0x7f080043;
        public static final int ach_title_very_hard_win=0x7f080044;
        public static final int ach_desc_very_hard_win=0x7f080045;
        public static final int ach_title_strong_victory=0x7f080046;
        public static final int ach_desc_strong_victory=0x7f080047;
        public static final int ach_title_decisive_victory=0x7f080048;
        public static final int ach_desc_decisive_victory=0x7f080049;
        public static final int ach_title_overwhelming_victory=0x7f08004a;
        public static final int ach_desc_overwhelming_victory=0x7f08004b;
        public static final int ach_title_winning_streak=0x7f08004c;
        public static final int ach_desc_winning_streak=0x7f08004d;
        public static final int ach_title_veteran=0x7f08004e;
        public static final int ach_desc_veteran=0x7f08004f;
        public static final int ach_title_lightning_play=0x7f080050;
        public static final int ach_desc_lightning_play=0x7f080051;
        public static final int trophyDesc=0x7f080052;
        public static final int achievements=0x7f080053;
        public static final int announce_last_update=0x7f080054;
        public static final int acknowledge_last_update=0x7f080055;
    }
    public static final class style {
        public static final int boardStyle=0x7f0a0001;
        public static final int statusStyle=0x7f0a0000;
    }
    public static final class styleable {
        /** Attributes that can be used with a com_admob_android_ads_AdView.
           @see #com_admob_android_ads_AdView_backgroundColor
           @see #com_admob_android_ads_AdView_keywords
           @see #com_admob_android_ads_AdView_primaryTextColor
           @see #com_admob_android_ads_AdView_refreshInterval
           @see #com_admob_android_ads_AdView_secondaryTextColor
         */
        public static final int[] com_admob_android_ads_AdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
        /**
          <p>This symbol is the offset where the {@link org.altarix.android.fanorona.R.attr#backgroundColor}
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
          @attr name org.altarix.android.fanorona:backgroundColor
        */
        public static final int com_admob_android_ads_AdView_backgroundColor = 0;
        /**
          <p>This symbol is the offset where the {@link org.altarix.android.fanorona.R.attr#keywords}
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
          @attr name org.altarix.android.fanorona:keywords
        */
        public static final int com_admob_android_ads_AdView_keywords = 3;
        /**
          <p>This symbol is the offset where the {@link org.altarix.android.fanorona.R.attr#primaryTextColor}
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
          @attr name org.altarix.android.fanorona:primaryTextColor
        */
        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
        /**
          <p>This symbol is the offset where the {@link org.altarix.android.fanorona.R.attr#refreshInterval}
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
          @attr name org.altarix.android.fanorona:refreshInterval
        */
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        /**
          <p>This symbol is the offset where the {@link org.altarix.android.fanorona.R.attr#secondaryTextColor}
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
          @attr name org.altarix.android.fanorona:secondaryTextColor
        */
        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
    };
    public static final class xml {
        public static final int preferences=0x7f040000;
    }
}
