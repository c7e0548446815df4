/*
 * Static methods put a kind, a title, a message and a button label into a TipDialog's argument
 * Bundle and show it under the kind as its fragment tag. The fragment rebuilds an AlertDialog from
 * those arguments, so nothing is held in fields that a recreated fragment would lose. Its one
 * button picks its action from the kind and the hosting activity: a wrong answer moves the quiz
 * on, a withdraw success or an opened jackpot shows that screen's ad, and feedback posts the typed
 * text. Reward and info dialogs only close.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.caltafen.xljm.bean.BaseResponseBean;
import com.caltafen.xljm.ui.JackpotActivity;
import com.caltafen.xljm.ui.QuestionActivity;
import com.caltafen.xljm.ui.WithdrawActivity;
import com.zenrotor.baselib.net.NetworkApi;
import com.zenrotor.baselib.net.observer.BaseObserver;

import org.json.JSONObject;

import api.ApiService;
import config.UserSession;
import util.JsonUtils;
import util.ToastUtil;

/**
 * The app's small dialogs: a title, an optional message and one button.
 */
public class DialogUtil {
    /**
     * Each kind is both the "kind" argument the button switches on and the tag the fragment is
     * shown under.
     */
    private static final String REWARD = "reward", FAIL = "fail", INFO = "info", FEEDBACK = "feedback",
            SUCCESS = "success", JACKPOT = "jackpot";

    public static void showRewardDialog(String title, FragmentManager fm) {
        show(REWARD, title, "恭喜获得一个红包", "领取", fm);
    }

    /** The quiz's wrong-answer dialog: its button goes on to the next question. */
    public static void showFailDialog(String title, FragmentManager fm) {
        show(FAIL, title, "回答错误，继续加油", "下一题", fm);
    }

    /** The withdraw success dialog: its button shows the screen's ad. */
    public static void showSuccess(String title, FragmentManager fm) {
        show(SUCCESS, title, null, "确定", fm);
    }

    public static void showMessage(String title, String message, FragmentManager fm) {
        show(INFO, title, message, "确定", fm);
    }

    /** The jackpot dialog: its button shows the screen's ad. */
    public static void showJackpotDialog(FragmentManager fm) {
        // The amount is read when the dialog is asked for, so it shows the session's value at that
        // moment.
        show(JACKPOT, "开启奖池", "奖池金额: " + UserSession.amount, "确定", fm);
    }

    /** A text field whose content is posted to feedback. */
    public static void showFeedback(FragmentManager fm) {
        show(FEEDBACK, "问题反馈", null, "提交", fm);
    }

    /**
     * A null message is stored as is, and the builder then shows no message line, as for the
     * success and feedback dialogs.
     */
    private static void show(String kind, String title, String message, String button, FragmentManager fm) {
        Bundle args = new Bundle();
        args.putString("kind", kind);
        args.putString("title", title);
        args.putString("message", message);
        args.putString("button", button);
        TipDialog dialog = new TipDialog();
        dialog.setArguments(args);
        dialog.show(fm, kind);
    }

    public static class TipDialog extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = requireArguments();
            String kind = args.getString("kind");
            // Built on the hosting activity, so onCreateDialog needs the fragment to be attached.
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                    .setTitle(args.getString("title"))
                    .setMessage(args.getString("message"));
            // The field is made for every kind but added to the dialog only for feedback; the
            // click listener reads it only in that case.
            EditText input = new EditText(requireActivity());
            if (FEEDBACK.equals(kind)) {
                input.setHint("请输入您的问题");
                builder.setView(input);
            }
            builder.setPositiveButton(args.getString("button"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each branch needs both the kind and the matching activity class; with any
                    // other host, or once detached (getActivity() null), the button just closes
                    // the dialog.
                    if (FAIL.equals(kind) && getActivity() instanceof QuestionActivity) {
                        ((QuestionActivity) getActivity()).showDefaultQuestion();
                    } else if (SUCCESS.equals(kind) && getActivity() instanceof WithdrawActivity) {
                        ((WithdrawActivity) getActivity()).showAd();
                    } else if (JACKPOT.equals(kind) && getActivity() instanceof JackpotActivity) {
                        ((JackpotActivity) getActivity()).showAd();
                    } else if (FEEDBACK.equals(kind)) {
                        sendFeedback(input.getText().toString());
                    }
                }
            });
            return builder.create();
        }

        /**
         * Posts the text with the userId and channel fields from createParams; the reply is
         * answered only with a toast.
         */
        private void sendFeedback(String content) {
            JSONObject params = JsonUtils.createParams();
            try {
                params.put("content", content);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The application context is taken now, while the fragment is attached, because the
            // reply may arrive after the dialog has closed and requireContext() would then throw.
            Context context = requireContext().getApplicationContext();
            NetworkApi.createService(ApiService.class)
                    .feedback(JsonUtils.toRequestBody(params))
                    .compose(NetworkApi.applySchedulers(new BaseObserver<BaseResponseBean>() {
                        @Override
                        public void onSuccess(BaseResponseBean bean) {
                            // Status "200" means the feedback was taken; any other status shows
                            // the server's own message.
                            ToastUtil.show(context, "200".equals(bean.getStatus()) ? "感谢您的反馈" : bean.getMessage());
                        }

                        @Override
                        public void onFail(Throwable e) {
                            ToastUtil.show(context, "提交失败");
                        }
                    }));
        }
    }
}
