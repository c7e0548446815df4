/*
 * Plain data holder for one option of a Question's answerList: its id, its title, a code and the
 * text flag marking the right option, each kept in a private field behind accessors.
 */
package com.caltafen.xljm.bean;

public class Answer {
    private Long id;
    private String title;
    private String answerCode;
    /** "Y" for the right answer. */
    private String isRightStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAnswerCode(String answerCode) {
        this.answerCode = answerCode;
    }

    public String getIsRightStatus() {
        return isRightStatus;
    }

    public void setIsRightStatus(String isRightStatus) {
        this.isRightStatus = isRightStatus;
    }
}
