/*
 * Abstract base for note rows that declares the ID, date_created, note_text and originator columns
 * but carries no @Table. GaugeNote and PersonnelNote each supply the table and add one foreign-key
 * column.
 */
package com.alvovel.sbir.mdrs.data.model;

import com.alvovel.sbir.database.Column;

import java.util.Date;

public abstract class Note {
    /**
     * Marked createdDate = true as well as nullable = false; setDateCreated still assigns whatever
     * Date it is given, including null.
     */
    @Column (
            name = "date_created",
            nullable = false,
            createdDate = true
    )
    private Date dateCreated;

    @Column (
            name = "ID",
            primaryKey = true
    )
    private Long id;

    @Column (
            name = "note_text",
            nullable = false
    )
    private String noteText;

    @Column (
            name = "originator",
            nullable = false
    )
    private String originator;

    public Date getDateCreated(){
        return this.dateCreated;
    }

    public Long getId(){
        return this.id;
    }

    public String getNoteText(){
        return this.noteText;
    }

    public String getOriginator(){
        return this.originator;
    }

    public void setDateCreated(final Date dateCreated){
        this.dateCreated = dateCreated;
    }

    public void setId(final Long id){
        this.id = id;
    }

    public void setNoteText(final String noteText){
        this.noteText = noteText;
    }

    public void setOriginator(final String originator){
        this.originator = originator;
    }
}
