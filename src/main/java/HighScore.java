/**
 * Loads saved score values through RecordReader under one record key, using a fixed default key
 * when the constructor receives null. The constructor fills scores.linkScore from "linkscore" and
 * clamps negative values to zero. readScore reads any named value on demand.
 */
public final class HighScore {
    ScorePost scores;
    private String scoreKey;
    protected int scoreIndex = 0;
	
	public HighScore(String string) {
		this.scoreKey = string;
        
		if (this.scoreKey == null) {
            this.scoreKey = "99999900000000000000";
        }
        this.scores = new ScorePost(this.scoreKey);
        try {
            this.scores.linkScore = new RecordReader(this.scoreKey).readLongValue("linkscore");
            // A negative stored linkScore is set to zero.
            if (this.scores.linkScore < 0) {
                this.scores.linkScore = 0;
            }
            this.scores.linkScore = this.scores.linkScore;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }
	
	protected final long readScore(String string) {
        long value = 0;
        try {

            // A stored -1 is reported as 0, and a failed read also leaves 0.
            if ( (value = new RecordReader(this.scoreKey)
                .readLongValue(string)) == -1) {
                value = 0;
            }
        }
        catch (Exception exception) {
            System.err.println("e.getMessage()" + exception.getMessage());
            exception.printStackTrace();
        }
        try {
            // Only the key "score" is copied into scores.points; any other key is just returned.
            if (!string.equals("upscore") && string.equals("score")) {
                this.scores.points = value;
            }
            System.out.println("read=" + value);
        }
        catch (Exception exception) {
            System.err.println("vi");
            exception.printStackTrace();
        }
		
        return value;
    }
}
