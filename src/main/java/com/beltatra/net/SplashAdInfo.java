package com.beltatra.net;

import java.io.Serializable;
import java.util.Date;

/**
 * One splash screen motto: an image (imageFile, shown full screen or not, for delaySeconds, with
 * an optional link) or a text (maxim and its author, from). It is shown between the optional
 * start and end dates. MottoManager keeps the list serialized.
 */
public final class SplashAdInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Date startDate;
    private Date endDate;
    private String imageFile;
    private boolean imageMode;
    private boolean fullscreenMode;
    private int delaySeconds;
    private String link;
    private String maxim;
    private String from;

    public Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public String getImageFile() { return imageFile; }
    public void setImageFile(String imageFile) { this.imageFile = imageFile; }
    public boolean isImageMode() { return imageMode; }
    public void setImageMode(boolean imageMode) { this.imageMode = imageMode; }
    public boolean isFullscreenMode() { return fullscreenMode; }
    public void setFullscreenMode(boolean fullscreenMode) { this.fullscreenMode = fullscreenMode; }
    public int getDelaySeconds() { return delaySeconds; }
    public void setDelaySeconds(int delaySeconds) { this.delaySeconds = delaySeconds; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getMaxim() { return maxim; }
    public void setMaxim(String maxim) { this.maxim = maxim; }
    public String getFrom() { return from; }
    public void setFrom(String from) { this.from = from; }
}
