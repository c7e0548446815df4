/*
 * Hosts a question flow in two fragment containers: frame_container holds a
 * QuestionDefaultFragment and frame_container_next holds a QuestionNextFragment. onCreate adds the
 * default fragment, keeps the screen on, registers the ad tracker and reports an event.
 * onAnswerResult shows the next fragment for null or true, adding a reward dialog for true; false
 * shows only a failure dialog. showDefaultQuestion removes the next fragment and puts in a new
 * default one. The back key is swallowed.
 */
package com.caltafen.xljm.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caltafen.xljm.R;

import api.AdEventTracker;

import dialog.DialogUtil;

import log.EventReporter;

public class QuestionActivity extends BaseActivity implements View.OnClickListener {
    public QuestionActivity activity;
    /**
     * Set in onCreate; both fragment methods need it, so they must run after creation.
     */
    public FragmentManager fragmentManager;
    public QuestionDefaultFragment defaultFragment;
    /**
     * Holds the last next fragment created; showDefaultQuestion removes it but keeps the
     * reference.
     */
    public QuestionNextFragment nextFragment;
    public View rootView;

    /** 禁止使用返回键 */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes both the press and the release of Back, so the activity cannot
        // be left that way.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    /** 切换为默认提问页面 **/
    public void showDefaultQuestion() {
        // The removal and the replacement share one transaction, so they take effect together on
        // commit.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 判断第二个fragment是否已经被添加
        if (nextFragment != null) {
            // 如果被添加则移除掉
            transaction.remove(nextFragment);
        }
        // A new default fragment is built on every call rather than reusing the old one.
        defaultFragment = new QuestionDefaultFragment();
        transaction.replace(R.id.frame_container, defaultFragment);
        transaction.commit();
    }

    /** 回答结果通知 **/
    public void onAnswerResult(Boolean result) {
        FragmentTransaction transaction;
        // Null shows the next page with no dialog.
        if (result == null) {
            // 结果为空时只显示第二页面
            transaction = fragmentManager.beginTransaction();
            nextFragment = new QuestionNextFragment();
            // replace clears whatever that container held, so repeated calls leave a single next
            // fragment.
            transaction.replace(R.id.frame_container_next, nextFragment);
            transaction.commit();
        } else {
            if (result) {
                // 如果结果为true表示回答正确
                // 回答正确显示第二页面
                transaction = fragmentManager.beginTransaction();
                nextFragment = new QuestionNextFragment();
                transaction.replace(R.id.frame_container_next, nextFragment);
                transaction.commit();
                // 弹窗提示
                DialogUtil.showRewardDialog("领取红包",getSupportFragmentManager());
            } else {
                // 如果结果为false表示回答错误
                // 显示提示框
                DialogUtil.showFailDialog("答题失败",getSupportFragmentManager());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back);
        activity = this;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Always null on first creation, so the support fragment manager is fetched here.
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        // 1.获取事务管理器
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 2.调用事务的操作方法,实现添加,移除,替换等操作;(动态添加第一个fragment)
        defaultFragment = new QuestionDefaultFragment();
        // add puts the first fragment into the empty container; later swaps go through
        // showDefaultQuestion.
        transaction.add(R.id.frame_container, defaultFragment);
        // 3.提交事务,如果没有该操作是不会生效的
        transaction.commit();
        rootView = findViewById(R.id.root_view);

        // The tracker is registered with this activity before the event report, which carries this
        // class's name.
        AdEventTracker.register(activity);
        EventReporter.report(activity,"KCR",getClass().getName());
    }

    @Override
    public void onClick(View v) {

    }

}
