/*
 * Represents a named context with a score, a rank looked up from that score, and the creation time
 * in milliseconds. Both constructors stamp the current time. Only the JSON creator computes the
 * rank, so plus and applyPenalty, which build through it, derive the rank again from the new
 * score, while the copy constructor reuses the source rank. Equality and hashing use the context
 * name alone, and deepEquals also checks score, rank and timestamp.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import constants.RankCollections;

import org.joda.time.DateTime;

public class ContextVO {
	
	/**
	 * Pairs a Russian and an English rank label, and equality and hashing accept either label
	 * being null.
	 */
	public static class Rank {

		@JsonProperty private final String rank_ru;
		@JsonProperty private final String rank_en;
		
		@JsonCreator
		public Rank(@JsonProperty("rank_ru") String rank_ru,
		            @JsonProperty("rank_en") String rank_en) {
			this.rank_ru = rank_ru;
			this.rank_en = rank_en;
		}

		@JsonIgnore
		public String getRank_ru() {
			return rank_ru;
		}

		@JsonIgnore
		public String getRank_en() {
			return rank_en;
		}

		@Override
		@JsonIgnore
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			Rank rank = (Rank) o;

			if (rank_en != null ? !rank_en.equals(rank.rank_en) : rank.rank_en != null) return false;
			if (rank_ru != null ? !rank_ru.equals(rank.rank_ru) : rank.rank_ru != null) return false;

			return true;
		}

		@Override
		@JsonIgnore
		public int hashCode() {
			// Combines the two label hashes with the usual multiplier of 31, and a null label
			// contributes 0.
			int result = rank_ru != null ? rank_ru.hashCode() : 0;
			result = 31 * result + (rank_en != null ? rank_en.hashCode() : 0);
			return result;
		}
	}
	
	@JsonProperty private String contextName;
	@JsonProperty private Rank rank;
	@JsonProperty private double score;
	@JsonProperty private long timestamp;

	@JsonCreator
	public ContextVO(@JsonProperty("contextName") String contextName,
			         @JsonProperty("score") double score) {
		this.contextName = contextName;
		this.score = score;
		// The rank is derived from the score rather than passed in, so a JSON score alone decides
		// it.
		this.rank = RankCollections.getRankByScore(score);
		this.timestamp = DateTime.now().getMillis();
	}

	public ContextVO(ContextVO source) {
		this.contextName = source.contextName;
		this.rank = source.rank;
		this.score = source.score;
		// The timestamp is reset to now rather than copied, so a copy fails deepEquals against its
		// source unless both fall in the same millisecond.
		this.timestamp = DateTime.now().getMillis();
	}

	@JsonIgnore
	public String getContextName() {
		return contextName;
	}

	@JsonIgnore
	public Rank getRank() {
		return rank;
	}

	@JsonIgnore
	public double getScore() {
		return score;
	}

	@Override
	@JsonIgnore
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ContextVO contextVO = (ContextVO) o;
		if (!contextName.equals(contextVO.contextName)) return false;
		return true;
	}

	@Override
	@JsonIgnore
	public int hashCode() {
		return contextName.hashCode();
	}

	@JsonIgnore
	public boolean deepEquals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ContextVO contextVO = (ContextVO) o;
		if (score != contextVO.score) return false;
		if (!contextName.equals(contextVO.contextName)) return false;
		if (!rank.equals(contextVO.rank)) return false;
		// Timestamp is part of deep equality, so two instances built in different milliseconds
		// differ even with the same name and score.
		if (timestamp != contextVO.timestamp) return false;
		return true;
	}

	@JsonIgnore
	public ContextVO plus(ContextVO anotherContext) {
		if (!contextName.equals(anotherContext.contextName)) {
			throw new IllegalArgumentException("context name is not equals");
		}
		double finalScore = score + anotherContext.getScore();
		return new ContextVO(contextName, finalScore);
	}
	
	@JsonIgnore
	public ContextVO applyPenalty(double penalty) {
		if (penalty == 1) {
			return this;
		}
		int finalScore = (int)((1 - penalty) * score);
		return new ContextVO(contextName, finalScore);
	}
	
	
	
}
