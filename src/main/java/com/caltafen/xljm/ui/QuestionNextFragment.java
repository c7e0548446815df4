/*
 * Shows a result screen between questions: running correct and wrong counts, the current streak,
 * and how many more right answers are needed before points can be claimed. All of these values are
 * read from static UserSession fields. Its buttons lead to the next question in the hosting
 * QuestionActivity, to HomeActivity, or to WithdrawActivity. onResume refreshes only the two
 * counters, while the streak and hint text change only when onCreateView runs again.
 */
package com.caltafen.xljm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caltafen.xljm.R;

import config.UserSession;

import util.LoadingDialog;

public class QuestionNextFragment extends Fragment implements View.OnClickListener {

    /**
     * Inflated once and reused by later onCreateView calls, which still look up the views and
     * attach the listeners again.
     */
    public View rootView;
    public TextView correctCountView = null;
    public TextView wrongCountView = null;
    public ImageView homeButton;
    public LoadingDialog loadingDialog = null;
    public TextView streakText;
    public TextView rewardHintView;

    @Override
    public void onClick(View view) {
        // Runs before every branch, so it depends on onCreateView having created the dialog.
        loadingDialog.dismiss();
        switch (view.getId()) {
            case R.id.nextButton:
                // The cast requires this fragment to be hosted by QuestionActivity; any other host
                // throws here.
                QuestionActivity qa = (QuestionActivity)this.getActivity();
                qa.showDefaultQuestion();
                break;
            case R.id.homeButton:
                startActivity(new Intent(rootView.getContext(), HomeActivity.class));
                break;
            case R.id.withdrawButton:
                startActivity(new Intent(rootView.getContext(), WithdrawActivity.class));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new LoadingDialog is created on every call, even when the inflated view is reused.
        if (null == rootView) rootView= inflater.inflate(R.layout.question_next, container, false);
        loadingDialog = new LoadingDialog(rootView.getContext());
        correctCountView = rootView.findViewById(R.id.correctAmountText);
        wrongCountView = rootView.findViewById(R.id.wrongAmountText);
        correctCountView.setText(String.valueOf(UserSession.correctCount));
        wrongCountView.setText(String.valueOf(UserSession.wrongCount));
        streakText = rootView.findViewById(R.id.continuousText);
        rewardHintView = rootView.findViewById(R.id.continuingHitView);

        streakText.setText("连续答对" + UserSession.comboCount + "题");
        // points can be claimed every 3 answers
        int scoreNeed = 3;
        // With a cycle of 3, rightCount 7 gives remain 1 and needNum 2. Progress 6 gives
        // remain 0 and needNum 3, so for non-negative progress the hint never says 0.
        int remain = UserSession.rightCount % scoreNeed;
        // remain is 0, 1 or 2, so needNum is 3, 2 or 1.
        int needNum = scoreNeed - remain;
        rewardHintView.setText("再答" + needNum + "题可以领取积分");
        ImageView nextButton = rootView.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);
        homeButton = rootView.findViewById(R.id.homeButton);
        homeButton.setOnClickListener(this);
        Button withdrawButton = rootView.findViewById(R.id.withdrawButton);
        withdrawButton.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases only the dialog from the most recent onCreateView call.
        if(loadingDialog != null) loadingDialog.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the counters when returning from another screen; the streak and reward hint
        // are not updated here.
        correctCountView.setText(String.valueOf(UserSession.correctCount));
        wrongCountView.setText(String.valueOf(UserSession.wrongCount));
    }
}
