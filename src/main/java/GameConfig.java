/**
 * Holds tuning values as plain static fields rather than final constants, so no reader gets an
 * inlined copy at compile time. Every read goes through this class and triggers its static
 * initializer first. As a result, interface constants such as creditsScrollSpeed, loadingBarWidth, loadingBarTop,
 * tileWidth, tileHeight and flagEnabled always see the values assigned below, never the default
 * zero or false. The fields stay writable, so any later assignment changes what later readers get.
 * Interface constants that were already computed from them keep their old values.
 */
final class GameConfig {
    static int configValue001;
    static int configValue002;
    static int mapTileWidth;
    static int mapTileHeight;
    static int configValue005;
    static int configValue006;
    static int configValue007;
    static int configValue008;
    static int configValue009;
    static int configValue010;
    static int configValue011;
    static int recordScaleNum;
    static int recordScaleDen;
    static int configValue014;
    static int configValue015;
    static int configValue016;
    static int configValue017;
    static int configValue018;
    static int configValue019;
    static int configValue020;
    static int configValue021;
    static int configValue022;
    static int configValue023;
    static int configValue024;
    static int configValue025;
    static int configValue026;
    static int configValue027;
    static int configValue028;
    static int configValue029;
    static int configValue030;
    static int configValue031;
    static int configValue032;
    static int configValue033;
    static int configValue034;
    static int configValue035;
    static int configValue036;
    static int configValue037;
    static int configValue038;
    static int configValue039;
    static int configValue040;
    static int configValue041;
    static int medalSpacingExtra;
    static int medalYExtra;
    static int bonusMedalSpacingExtra;
    static int bonusCentreMedalShiftX;
    static int bonusMedalYExtra;
    static int bonusRightMedalInset;
    static int configValue048;
    static int bonusUnlockCountYExtra;
    /**
     * One of only two boolean entries. Every other entry is an int.
     */
    static boolean configFlag050;
    static int configValue051;
    static int loadingBarY;
    static int configValue053;
    static int configValue054;
    static int configValue055;
    static int configValue056;
    static int configValue057;
    static int configValue058;
    static int configValue059;
    static int configValue060;
    static int configValue061;
    static int configValue062;
    static int configValue063;
    static int configValue064;
    static int configValue065;
    static int configValue066;
    static int configValue067;
    static int configValue068;
    static int loadingBarWidthExtra;
    static int configValue070;
    static int configValue071;
    static int configValue072;
    static int configValue073;
    static int configValue074;
    static int configValue075;
    static int configValue076;
    static int configValue077;
    static int configValue078;
    static int configValue079;
    static int configValue080;
    static int configValue081;
    static int configValue082;
    static int resultsBackdropX;
    static int resultsBackdropY;
    static int resultsIconX;
    static int resultsBonusIconY;
    static int resultsTimeIconY;
    static int resultsScoreIconY;
    static int configValue089;
    static int configValue090;
    static int configValue091;
    static int configValue092;
    static int configValue093;
    static int configValue094;
    static int configValue095;
    static int configValue096;
    static int configValue097;
    static int configValue098;
    static int configValue099;
    static int configValue100;
    static int configValue101;
    static int configValue102;
    static int configValue103;
    static int configValue104;
    static int configValue105;
    static int configValue106;
    static int configValue107;
    static int configValue108;
    static int configValue109;
    static int configValue110;
    static int configValue111;
    static int configValue112;
    static int configValue113;
    static int configValue114;
    static int configValue115;
    static int configValue116;
    static int configValue117;
    static int configValue118;
    static int configValue119;
    static int configValue120;
    static int configValue121;
    static int configValue122;
    static int configValue123;
    static int configValue124;
    static int configValue125;
    static int configValue126;
    static int configValue127;
    static int configValue128;
    static int configValue129;
    static int configValue130;
    static int configValue131;
    static int configValue132;
    static int configValue133;
    static int configValue134;
    static int configValue135;
    static int configValue136;
    static int configValue137;
    static int configValue138;
    static int configValue139;
    static int configValue140;
    static int configValue141;
    static int configValue142;
    static int configValue143;
    static int configValue144;
    static int configValue145;
    static int configValue146;
    static int configValue147;
    static int configValue148;
    static int configValue149;
    static int configValue150;
    static int configValue151;
    static int configValue152;
    static int configValue153;
    static int configValue154;
    static int configValue155;
    /**
     * Read by OffsetConstants.creditsScrollSpeed.
     */
    static int creditsSpeedExtra;
    static int configValue157;
    static int configValue158;
    static int configValue159;
    static int configValue160;
    static int configValue161;
    static int configValue162;
    static int configValue163;
    static int configValue164;
    static int configValue165;
    static int configValue166;
    static int configValue167;
    static int configValue168;
    static int configValue169;
    static int configValue170;
    static int configValue171;
    static int configValue172;
    static int configValue173;
    static int configValue174;
    static int configValue175;
    static int configValue176;
    static int configValue177;
    static int configValue178;
    static int configValue179;
    static int configValue180;
    static int configValue181;
    static int configValue182;
    static int configValue183;
    static int configValue184;
    static int configValue185;
    static int configValue186;
    static int configValue187;
    static int configValue188;
    static int configValue189;
    static int configValue190;
    static int configValue191;
    static int configValue192;
    static int configValue193;
    static int configValue194;
    static int configValue195;
    static int configValue196;
    static int configValue197;
    static int configValue198;
    static int configValue199;
    static int configValue200;
    static int configValue201;
    static int configValue202;
    static int configValue203;
    static int configValue204;
    static int configValue205;
    static int configValue206;
    static int configValue207;
    static int configValue208;
    static int configValue209;
    /**
     * Read by ScreenSize.flagEnabled, which copies it once when ScreenSize is initialized.
     */
    static boolean configFlag210;
    static int configValue211;
    static int configValue212;
    static int configValue213;
    static int configValue214;
    static int configValue215;
    static int configValue216;
    static int configValue217;
    static int configValue218;
    static int configValue219;
    static int configValue220;
    static int configValue221;
    /**
     * Layout values read once by DrawUtil's static initializer, either taken whole or added to a
     * base number that the initializer holds itself. Each Adjust is 0, so every base stays as the
     * initializer writes it.
     */
    static int countdownY;
    static int dialogWrapWidthAdjust;
    static int dialogUpperTextYAdjust;
    static int dialogLeftTextXAdjust;
    static int dialogRightTextXAdjust;
    static int dialogLeftIconXAdjust;
    static int dialogRightIconXAdjust;
    static int dialogUpperIconYAdjust;
    static int dialogLeftCursorXAdjust;
    static int dialogRightCursorXAdjust;
    static int dialogUpperCursorYAdjust;
    static int dialogCenteredWrapWidthAdjust;
    static int transitionDelayAdjust;
    static int transitionStepAdjust;
    static int bonusIconX;
    static int bonusIconY;
    static int timeIconX;
    static int timeIconY;
    static int scoreIconX;
    static int scoreIconY;
    static int rowStartX;
    static int rowSpacing;
    static int rowY;
    static int textBottomAdjust;
    static int goalIconX;
    static int bonusGoalIconY;
    static int timeGoalIconY;
    static int scoreGoalIconY;
    static int textX;
    static int textY;
    static int goalLineSpacing;
    static int blinkY;
    static int hintYAdjust;
    static int labelPosXAdjust;
    static int focusXAdjust;
    static int focusYAdjust;
    static int statusIconYAdjust;
    static int medalIconXAdjust;
    static int medalIconStepAdjust;
    static int medalIconYAdjust;
    static int scoreXAdjust;
    static int playerIconXAdjust;
    static int playerIconYAdjust;
    static int healthStep;
    /**
     * The pie-disc pixel buffer DrawUtil.bufferPixels is ellipseMaxRows rows of ellipseMaxCols
     * ints, so ellipseMaxCols is also its row stride.
     */
    static int ellipseMaxCols;
    static int ellipseMaxRows;
    /**
     * Screen positions, sizes and margins on the 800 by 480 picture.
     */
    static int scrollSpeed;
    static int barHeight;
    static int iconX;
    static int iconY;
    static int resultsPromptOffset;
    static int titlePromptOffset;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    static int margin;
    static int textMargin;
    static int TEXT_WIDTH;
    static int DIALOG_WIDTH;
    static int padX;
    static int padY;
    static int textOffset;
    static int noticeOffsetY;
    static int creditsBottomMargin;
    static int creditsClipY;
    static int creditsClipWidth;
    static int creditsClipHeight;
    static int option0X;
    static int option0Y;
    static int option1X;
    static int option1Y;
    static int option2X;
    static int option2Y;
    static int option3X;
    static int option3Y;
    static int option5X;
    static int option5Y;
    static int healthX;
    static int pageCounterOffsetY;
    static int leftArrowOffset;
    static int rightArrowInset;
    static int counterOffsetX;
    static int counterOffsetY;
    static int menuButton1OffsetY;
    static int menuButton2OffsetY;
    /**
     * Timing switches in milliseconds. Each is tested with > 0 before use, so 0 turns it off.
     */
    static int callInterruptMs;
    static int minSoundInterval;
    static int soundDelay;

    static {
        // No assignment in this block reads another field, so their order does not matter.
        // Reordering, adding or removing a line changes only the value it sets. A field with no
        // assignment here would stay at 0 or false.
        configValue221 = 35;
        configValue220 = 0;
        configValue219 = 0;
        configValue218 = 13;
        configValue217 = 2378;
        configValue216 = 400;
        configValue215 = 0;
        configValue214 = 0;
        configValue213 = 20;
        configValue212 = 0;
        configValue211 = 0;
        configFlag210 = true;
        configValue209 = 20;
        configValue208 = 2000;
        configValue207 = 100;
        configValue206 = 500;
        configValue205 = 104;
        configValue204 = 0;
        configValue203 = 0;
        configValue202 = -140;
        configValue201 = 490;
        configValue200 = -140;
        configValue199 = 540;
        configValue198 = 120;
        configValue197 = 120;
        configValue196 = 0;
        configValue195 = 0;
        configValue194 = 0;
        configValue193 = 0;
        configValue192 = 0;
        configValue191 = 0;
        configValue190 = 0;
        configValue189 = 0;
        configValue188 = 410;
        configValue187 = 0;
        configValue186 = 0;
        configValue185 = 0;
        configValue184 = 0;
        configValue183 = 0;
        configValue182 = 50;
        configValue181 = 40;
        configValue180 = -160;
        configValue179 = 0;
        configValue178 = 15;
        configValue177 = 420;
        configValue176 = 25;
        configValue175 = 0;
        configValue174 = 5;
        configValue173 = 10;
        configValue172 = 380;
        configValue171 = 55;
        configValue170 = 62;
        configValue169 = 0;
        configValue168 = 0;
        configValue167 = 88;
        configValue166 = 100;
        configValue165 = -30;
        configValue164 = 0;
        configValue163 = 0;
        configValue162 = 0;
        configValue161 = 0;
        configValue160 = 0;
        configValue159 = -160;
        configValue158 = 500;
        configValue157 = 50;
        // Feeds creditsScrollSpeed: 2 + 2 = 4.
        creditsSpeedExtra = 2;
        configValue155 = 340;
        configValue154 = 800;
        configValue153 = 70;
        configValue152 = 0;
        configValue151 = 0;
        configValue150 = 0;
        configValue149 = 0;
        configValue148 = 0;
        configValue147 = 0;
        configValue146 = 36;
        configValue145 = 4;
        configValue144 = 200;
        configValue143 = 70;
        configValue142 = 70;
        configValue141 = 150;
        configValue140 = 80;
        configValue139 = 0;
        configValue138 = 0;
        configValue137 = 280;
        configValue136 = 9;
        configValue135 = 36;
        configValue134 = 10;
        configValue133 = 0;
        configValue132 = 15;
        configValue131 = 80;
        configValue130 = -30;
        configValue129 = -20;
        configValue128 = -2000;
        configValue127 = -2000;
        configValue126 = 128;
        configValue125 = -25;
        configValue124 = -650;
        configValue123 = -4;
        configValue122 = 0;
        configValue121 = 1738;
        configValue120 = 1371;
        configValue119 = 10;
        configValue118 = 60;
        configValue117 = 20;
        configValue116 = 180;
        configValue115 = -10;
        configValue114 = 10;
        configValue113 = 20;
        configValue112 = 20;
        configValue111 = 25;
        configValue110 = 46;
        configValue109 = 45;
        configValue108 = 15;
        configValue107 = 30;
        configValue106 = -10;
        configValue105 = 110;
        configValue104 = 0;
        configValue103 = 0;
        configValue102 = 0;
        configValue101 = 0;
        configValue100 = 30;
        configValue099 = 20;
        configValue098 = 40;
        configValue097 = 0;
        configValue096 = 430;
        configValue095 = 50;
        configValue094 = 25;
        configValue093 = 395;
        configValue092 = 80;
        configValue091 = 80;
        configValue090 = 2;
        configValue089 = 1;
        resultsScoreIconY = 216;
        resultsTimeIconY = 108;
        resultsBonusIconY = 324;
        resultsIconX = 69;
        resultsBackdropY = 240;
        resultsBackdropX = 400;
        configValue082 = 330;
        configValue081 = 90;
        configValue080 = 537;
        configValue079 = 300;
        configValue078 = 69;
        configValue077 = 180;
        configValue076 = 69;
        configValue075 = 420;
        configValue074 = 69;
        configValue073 = 0;
        configValue072 = 2;
        configValue071 = 0;
        configValue070 = 23;
        // Feeds loadingBarWidth: 202 + 202 = 404. This also shifts loadingBarX, which is derived from
        // loadingBarWidth.
        loadingBarWidthExtra = 202;
        configValue068 = -85;
        configValue067 = 50;
        configValue066 = 160;
        configValue065 = 400;
        configValue064 = 110;
        configValue063 = 90;
        configValue062 = 200;
        configValue061 = 208;
        configValue060 = 98;
        configValue059 = 316;
        configValue058 = 108;
        configValue057 = 310;
        configValue056 = 800;
        configValue055 = 60;
        configValue054 = 40;
        configValue053 = 0;
        // Copied into MenuLayout.loadingBarTop when MenuLayout is initialized.
        loadingBarY = 390;
        configValue051 = 203;
        configFlag050 = true;
        bonusUnlockCountYExtra = 15;
        configValue048 = 0;
        bonusRightMedalInset = 9;
        bonusMedalYExtra = 16;
        bonusCentreMedalShiftX = 5;
        bonusMedalSpacingExtra = 22;
        medalYExtra = 9;
        medalSpacingExtra = 17;
        configValue041 = 83;
        configValue040 = 280;
        configValue039 = 0;
        configValue038 = 20;
        configValue037 = -55;
        configValue036 = 30;
        configValue035 = 550;
        configValue034 = 0;
        configValue033 = 55;
        configValue032 = 125;
        configValue031 = 280;
        configValue030 = 0;
        configValue029 = 250;
        configValue028 = 160;
        configValue027 = 35;
        configValue026 = 255;
        configValue025 = 70;
        configValue024 = 580;
        configValue023 = 130;
        configValue022 = 580;
        configValue021 = 0;
        configValue020 = 142;
        configValue019 = 492;
        configValue018 = 136;
        configValue017 = 3;
        configValue016 = 4;
        configValue015 = 132;
        configValue014 = 195;
        recordScaleDen = 2;
        recordScaleNum = 3;
        configValue011 = 6;
        configValue010 = 10;
        configValue009 = 6;
        configValue008 = 10;
        configValue007 = 2;
        configValue006 = 3;
        configValue005 = 0;
        // Copied into ButtonLayout.tileHeight. Its half, 30 >> 1, is 15.
        mapTileHeight = 30;
        // Copied into ButtonLayout.tileWidth. Its half, 30 >> 1, is 15.
        mapTileWidth = 30;
        configValue002 = 100;
        configValue001 = 150;
        // DrawUtil's adjustments: 0 keeps each base, so transitionDelay stays 1000 and
        // transitionStep 50.
        dialogWrapWidthAdjust = 0;
        dialogUpperTextYAdjust = 0;
        dialogLeftTextXAdjust = 0;
        dialogRightTextXAdjust = 0;
        dialogLeftIconXAdjust = 0;
        dialogRightIconXAdjust = 0;
        dialogUpperIconYAdjust = 0;
        dialogLeftCursorXAdjust = 0;
        dialogRightCursorXAdjust = 0;
        dialogUpperCursorYAdjust = 0;
        dialogCenteredWrapWidthAdjust = 0;
        transitionDelayAdjust = 0;
        transitionStepAdjust = 0;
        textBottomAdjust = 0;
        hintYAdjust = 0;
        labelPosXAdjust = 0;
        focusXAdjust = 0;
        focusYAdjust = 0;
        statusIconYAdjust = 0;
        medalIconXAdjust = 0;
        medalIconStepAdjust = 0;
        medalIconYAdjust = 0;
        scoreXAdjust = 0;
        playerIconXAdjust = 0;
        playerIconYAdjust = 0;
        // HUD: the countdown sits below the portrait at x 28; hearts start at 60, 30 apart, so
        // four end at 180, before the score at x 186.
        countdownY = 120;
        healthX = 60;
        healthStep = 30;
        // Results goal icons, placed where the results paint moves them (resultsIconX..088);
        // the three special medals in a row centred under them.
        bonusIconX = 69;
        bonusIconY = 324;
        timeIconX = 69;
        timeIconY = 108;
        scoreIconX = 69;
        scoreIconY = 216;
        rowStartX = 310;
        rowSpacing = 90;
        rowY = 420;
        // Goals page before a level: three lines from (textX, textY), each award left of its line
        // (timeGoalIconY time, scoreGoalIconY score, bonusGoalIconY bonus), the prompt below at 280; the backdrop is
        // centred like the results backdrop.
        goalIconX = 100;
        bonusGoalIconY = 225;
        timeGoalIconY = 125;
        scoreGoalIconY = 175;
        textX = 140;
        textY = 110;
        goalLineSpacing = 50;
        iconX = 400;
        iconY = 240;
        resultsPromptOffset = 0;
        // Bottom of the "press a key" prompt, anchored bottom-centre.
        blinkY = 460;
        // A 240 by 320 buffer: 76800 ints.
        ellipseMaxCols = 240;
        ellipseMaxRows = 320;
        // Loading bar: the clip from 480 - 90 = 390 (MenuLayout.loadingBarTop) to the bottom covers
        // the bar drawn at 391.
        barHeight = 90;
        // Intro text moves up 1 + 2 = 3 per update and is clipped to 60..420, where it scrolls
        // out once its end reaches 60.
        scrollSpeed = 2;
        clipY = 60;
        clipWidth = 800;
        clipHeight = 360;
        titlePromptOffset = 0;
        margin = 40;
        textMargin = 40;
        TEXT_WIDTH = 720;
        DIALOG_WIDTH = 600;
        // The second action button, where TouchController puts it (LevelConfig 11/12).
        padX = 720;
        padY = 320;
        // Debug pad labels sit on their cells' centres.
        textOffset = 0;
        noticeOffsetY = 0;
        // Credits enter at the bottom of their clip, 60..420.
        creditsBottomMargin = 60;
        creditsClipY = 60;
        creditsClipWidth = 800;
        creditsClipHeight = 360;
        // Pause menu under its title: two columns of two, then one centred row above the corner
        // buttons. LevelConfig.hudSlot1..5 register the same points.
        option0X = 200;
        option0Y = 170;
        option1X = 600;
        option1Y = 170;
        option2X = 200;
        option2Y = 280;
        option3X = 600;
        option3Y = 280;
        option5X = 400;
        option5Y = 390;
        // Help pager: the page counter below the text; each arrow centred in its 165 by 110 touch
        // box (TouchController buttons 4 and 6).
        pageCounterOffsetY = 0;
        leftArrowOffset = 55;
        rightArrowInset = 138;
        counterOffsetX = 0;
        counterOffsetY = 0;
        // Two-button dialog: both buttons on one row, 50 below the title's centre plus half its
        // height.
        menuButton1OffsetY = 25;
        menuButton2OffsetY = 0;
        callInterruptMs = 0;
        minSoundInterval = 0;
        soundDelay = 0;
    }
}
