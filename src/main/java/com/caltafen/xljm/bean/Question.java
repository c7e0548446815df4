package com.caltafen.xljm.bean;

import java.util.List;

public class Question {
    private Long id;
    private String title;
    /** Media file name; its extension tells picture or audio, null for a text question. */
    private String imgUrl;
    /** Seconds a picture shows before the answers. */
    private Integer showTimeLength;
    private List<Answer> answerList;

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

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public Integer getShowTimeLength() {
        return showTimeLength;
    }

    public void setShowTimeLength(Integer showTimeLength) {
        this.showTimeLength = showTimeLength;
    }

    public List<Answer> getAnswerList() {
        return answerList;
    }

    public void setAnswerList(List<Answer> answerList) {
        this.answerList = answerList;
    }
}
