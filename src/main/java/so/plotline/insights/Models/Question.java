package so.plotline.insights.Models;

// A survey question: its content layout, and the URL of its image when it has one.
public class Question {
    public StepLayout content;
    public String imageUrl;
}
