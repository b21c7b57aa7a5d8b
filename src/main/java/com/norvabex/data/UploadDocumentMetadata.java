/*
 * Holds bookkeeping for one document upload: type, identifier, token, name, category, start time
 * and document counts, exposed through plain getters and setters.
 */
package com.norvabex.data;

import java.io.Serializable;

public class UploadDocumentMetadata implements Serializable {
    /**
     * Fields are package-private, so code in the same package can read or write them without the
     * accessors.
     */
    String uploadType = "NewOrder";
    String uploadIdentifier;
    String uploadToken;
    /**
     * Both counters start at 0; the setters accept any value, including null, and do not relate
     * uploadComplete to totalDocuments.
     */
    Integer totalDocuments = 0;
    Integer uploadComplete = 0;
    String uploadName;
    String documentCategory;
    /**
     * Starts as an empty string rather than null, so getStartTime returns non-null until it is set
     * to null.
     */
    String startTime = "";

    public String getStartTime() {
        return startTime;
    }
    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
    public String getUploadType() {
        return uploadType;
    }
    public String getUploadIdentifier() {
        return uploadIdentifier;
    }
    public String getUploadToken() {
        return uploadToken;
    }
    public Integer getTotalDocuments() {
        return totalDocuments;
    }
    public Integer getUploadComplete() {
        return uploadComplete;
    }
    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }
    public void setUploadIdentifier(String uploadIdentifier) {
        this.uploadIdentifier = uploadIdentifier;
    }
    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }
    public void setTotalDocuments(Integer totalDocuments) {
        this.totalDocuments = totalDocuments;
    }
    public void setUploadComplete(Integer uploadComplete) {
        this.uploadComplete = uploadComplete;
    }
    public String getUploadName() {
        return uploadName;
    }
    public void setUploadName(String uploadName) {
        this.uploadName = uploadName;
    }

    public String getDocumentCategory() {
        return documentCategory;
    }

    public void setDocumentCategory(String documentCategory) {
        this.documentCategory = documentCategory;
    }
}
