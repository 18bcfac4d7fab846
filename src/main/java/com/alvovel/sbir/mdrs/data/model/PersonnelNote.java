/*
 * Maps a personnel_note row: Note's columns plus personnel_ID, a primitive long referencing
 * Personnel that reads 0 until set.
 */
package com.alvovel.sbir.mdrs.data.model;

import com.alvovel.sbir.database.Column;
import com.alvovel.sbir.database.Table;

@Table (name = "personnel_note")
public class PersonnelNote extends Note {
    @Column (
            name = "personnel_ID",
            referencedClass = Personnel.class
    )
    private long personnelId;

    public long getPersonnelId(){
        return this.personnelId;
    }

    public void setPersonnelId(final long personnelId){
        this.personnelId = personnelId;
    }
}
