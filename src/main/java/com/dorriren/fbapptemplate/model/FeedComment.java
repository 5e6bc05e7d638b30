/*
 * Plain holder for one comment's text and its author's id, name and photo. It is Serializable with
 * a fixed serialVersionUID.
 */
package com.dorriren.fbapptemplate.model;

import java.io.Serializable;

/**
 * One comment of a feed post, filled by FeedItem.populate.
 */
public class FeedComment implements Serializable {
    private static final long serialVersionUID = 1L;

    public String _id;
    public String _message;
    public String _from_name;
    public String _from_id;
    public String _from_photo;
}
