/*
 * Describes one stored file by its bare name, full path, identifier-tagged name, URL and HTTP
 * path, together with record status and audit fields. The empty constructor leaves everything
 * unset, and the six-argument one stamps a new GUID and a creation time.
 */
package com.seltario.amsf.models.db;

import com.seltario.amsf.codes.Config;
import com.seltario.bloomreeflib.utils.CryptoHelper;

public class FileCabinet {
    public String GUID;
    public String Filename;
    public String FilenameWithPath;
    public String FilenameWithIdentifier;
    public String URL;
    public String HttpPath;
    public String RecordStatus;

    public String CreatedBy;
    public String CreatedAt;
    public String UpdatedBy;
    public String UpdatedAt;

    public FileCabinet() {
    }

    public FileCabinet(String Filename, String FilenameWithPath, String FilenameWithIdentifier,
                       String URL, String HttpPath, String CreatedBy) {
        // Unlike Cabinet's ID, the GUID is the running number alone, with no owner prefix.
        this.GUID = CryptoHelper.generateRunningNumber();
        this.Filename = Filename;
        this.FilenameWithPath = FilenameWithPath;
        this.FilenameWithIdentifier = FilenameWithIdentifier;
        this.URL = URL;
        this.HttpPath = HttpPath;
        // A new file starts with status "N" and no update stamps. UpdatedBy is null here, whereas
        // Cabinet's constructor fills it in.
        this.RecordStatus = "N";

        this.CreatedBy = CreatedBy;
        this.CreatedAt = Config.sdfLong.format(Config.getNewDate());
        this.UpdatedBy = null;
        this.UpdatedAt = null;
    }
}
