package config;

import com.caltafen.xljm.bean.Question;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's state and the app's settings, shared by every screen.
 */
public class UserSession {

    // account (user/info)
    public static boolean loggedIn = false;
    public static String token;
    public static Long userId;
    public static String phoneNumber;
    public static String nickname;
    public static String headImgUrl;
    public static String inviteCode;
    public static String qrCodeUrl;
    public static boolean inviteBound = false;
    public static String levelInfo;
    public static String commissionTips;
    public static boolean agreedToTerms = false;
    /** Points; exchangeRate points make one cent. */
    public static int balance = 0;
    public static int energy = 0;
    public static int targetCount = 0;
    public static int targetStatus = 0;
    public static int doneCount = 0;
    public static boolean prizeEnabled = false;
    public static int latestVersionCode = 0;
    public static String mediaBaseUrl;
    public static int totalSubsidy = 0;
    public static Long selectedGoodsId;

    // quiz
    public static int answerCount = 0;
    public static int correctCount = 0;
    public static int wrongCount = 0;
    public static int comboCount = 0;
    /** Right answers since the last red packet. */
    public static int rightCount = 0;
    /** Every redPacketInterval-th right answer opens a red packet. */
    public static int redPacketInterval = 3;
    /** Milliseconds a question shows before it may be answered. */
    public static int answerInterval = 1000;
    public static String configSwitch = "OPEN";
    private static final List<Question> questions = new ArrayList<>();

    // jackpot
    public static Integer amount = 0;
    public static Integer amountDay = 0;
    public static String amountType;
    public static Integer lowLimit = 0;
    public static Integer userCount = 0;
    public static Integer refUserCount = 0;
    public static Integer jackpotAnswerCount = 0;
    public static Integer answerCountDay = 0;
    public static Integer jackpotStatus = 0;

    // withdraw: minWithdraw is in cents
    public static int exchangeRate = 10;
    public static int minWithdraw = 3000;

    // ads
    public static String adSwitch = "OPEN";
    /** One draw in adChance loads an ad. */
    public static int adChance = 3;
    public static String fullScreenAdCodeId = "900000001";

    // settings
    public static boolean gameSound = true;
    public static boolean backgroundMusic = true;
    public static boolean speakEnabled = true;

    public static void addQuestion(Question question) {
        questions.add(question);
    }

    public static Question currentQuestion() {
        return questions.get(0);
    }

    public static int questionCount() {
        return questions.size();
    }

    public static void finishQuestion(Question question) {
        questions.remove(question);
    }

    /** Uses one energy. */
    public static void updateEnergy() {
        if (energy > 0) {
            energy--;
        }
    }
}
