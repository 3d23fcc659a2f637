/*
 * Serializable holder that records where an attachment field sits in an entity: the attachment
 * key, the main entity key, and optional entry and sub-entry keys and names. getAttLocationLevel
 * derives the nesting level from which keys are set, so setting or clearing a key through the
 * setters changes the level reported afterwards.
 */
package kd.bos.svc.attachment.dto;

import java.io.Serializable;

public class AttachmentEntityRelation implements Serializable {

    private String attKey;
    private String mainEntityKey;
    private String entryEntityKey;
    private String entryEntityName;
    private String subEntryEntityKey;
    private String subEntryEntityName;


    public AttachmentEntityRelation(String attKey, String mainEntityKey, String entryEntityKey, String entryEntityName, String subEntryEntityKey, String subEntryEntityName) {
        this.attKey = attKey;
        this.mainEntityKey = mainEntityKey;
        this.entryEntityKey = entryEntityKey;
        this.entryEntityName = entryEntityName;
        this.subEntryEntityKey = subEntryEntityKey;
        this.subEntryEntityName = subEntryEntityName;
    }

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public String getMainEntityKey() {
        return mainEntityKey;
    }

    public void setMainEntityKey(String mainEntityKey) {
        this.mainEntityKey = mainEntityKey;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public void setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
    }

    public String getEntryEntityName() {
        return entryEntityName;
    }

    public void setEntryEntityName(String entryEntityName) {
        this.entryEntityName = entryEntityName;
    }

    public String getSubEntryEntityKey() {
        return subEntryEntityKey;
    }

    public void setSubEntryEntityKey(String subEntryEntityKey) {
        this.subEntryEntityKey = subEntryEntityKey;
    }

    public String getSubEntryEntityName() {
        return subEntryEntityName;
    }

    public void setSubEntryEntityName(String subEntryEntityName) {
        this.subEntryEntityName = subEntryEntityName;
    }

    /**
     * Checks the deepest level first, so a non-null subEntryEntityKey wins even when
     * entryEntityKey is null: (entry null, sub-entry "x") gives SUBENTRY, (entry "e", sub-entry
     * null) gives ENTRY, and both null gives HEAD. Only null counts as absent, so an empty string
     * still selects its level, and the name fields play no part.
     */
    public LocationLevel getAttLocationLevel() {
        if (subEntryEntityKey != null) {
            return LocationLevel.SUBENTRY;
        } else if (entryEntityKey != null) {
            return LocationLevel.ENTRY;
        }
        return LocationLevel.HEAD;
    }

}
