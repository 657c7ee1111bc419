/*
 * Holds one comment as an immutable value that Jackson reads from and writes to JSON, using the
 * id, fromId, time, text and likes properties. Identity is the id alone for equals and hashCode,
 * while deepEquals compares every field.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import entities.interfaces.Comment;

public class CommentVO implements Comment {
	
	@JsonProperty private String id;
	@JsonProperty private String fromId;
	@JsonProperty private long time;
	@JsonProperty private String text;
	@JsonProperty private int likes;
	
	/**
	 * Jackson builds instances through this creator, and each argument is stored as given with no
	 * checks.
	 */
	@Deprecated
	@JsonCreator
	public CommentVO(@JsonProperty("id") String id,
	                 @JsonProperty("fromId") String fromId,
	                 @JsonProperty("time") long time,
	                 @JsonProperty("text") String text,
	                 @JsonProperty("likes") int likes) {
		this.id = id;
		this.fromId = fromId;
		this.time = time;
		this.text = text;
		this.likes = likes;
	}

	@JsonIgnore
	public String getId() {
		return id;
	}

	@JsonIgnore
	public String getFromId() {
		return fromId;
	}

	@JsonIgnore
	public long getTime() {
		return time;
	}

	@JsonIgnore
	public String getText() {
		return text;
	}

	@JsonIgnore
	public int getLikes() {
		return likes;
	}

	@Override
	@JsonIgnore
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		CommentVO commentVO = (CommentVO) o;
		if (!id.equals(commentVO.id)) return false;
		return true;
	}

	@Override
	@JsonIgnore
	public int hashCode() {
		return id.hashCode();
	}

	@JsonIgnore
	public boolean deepEquals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CommentVO commentVO = (CommentVO) o;

		if (likes != commentVO.likes) return false;
		if (time != commentVO.time) return false;
		if (!fromId.equals(commentVO.fromId)) return false;
		if (!id.equals(commentVO.id)) return false;
		if (text != null ? !text.equals(commentVO.text) : commentVO.text != null) return false;

		return true;
	}
}
