/*
 * Holds a first word and an int position as a mutable pair; nothing here checks or links the two.
 */
package com.belvarex.ui.contacts;

public class Bean_firstwordPosition {

    private String firstWord;
    private int position;

    public String getFirstWord() {
        return firstWord;
    }

    public void setFirstWord(String firstWord) {
        this.firstWord = firstWord;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
