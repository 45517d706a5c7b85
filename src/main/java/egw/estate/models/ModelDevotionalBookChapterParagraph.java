/*
 * Devotional paragraph type that adds nothing to ModelBookChapterParagraph.
 */
package egw.estate.models;

public class ModelDevotionalBookChapterParagraph extends ModelBookChapterParagraph
{
}
