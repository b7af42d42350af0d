/*
 * Holds a word puzzle whose cells are checked against a lowercased answer. letters keeps what each
 * cell shows, with '\0' for an empty cell, and fixed marks revealed cells that hideLetter will not
 * empty. reset shows the whole answer, hideLetter empties unfixed cells, setLetter and
 * revealRandomLetter fill them, and countMissing checks the result.
 */
import java.util.Random;

final class LetterPuzzle {

    private char[] letters;
    private boolean[] fixed;
    private int missing;
    public int length;

    private String answer;
    private Random random;

    public LetterPuzzle(String answer) {
        this.answer = answer.toLowerCase();
        length = this.answer.length();
        letters = new char[length];
        fixed = new boolean[length];
        random = new Random();
    }

    public final void reset() {
        for (int i = 0; i < answer.length(); i++) {
            fixed[i] = true;
            letters[i] = answer.charAt(i);
        }
        missing = 0;
    }

    public final boolean revealRandomLetter() {
        int r;
        do {
            // Math.abs of the remainder gives 0 to length-1; for example, -7 % 5 is -2 and becomes
            // 2. The draw repeats until it hits an unfixed cell, so at least one must exist.
            r = Math.abs(random.nextInt() % length);
        } while (fixed[r]);

        letters[r] = answer.charAt(r);
        fixed[r] = true;

        for (int i = 0; i < letters.length; i++) {
            if (letters[i] == '\0') return false;
        }
        return true;
    }

    public final String letterAt(int n) {
        return ""+letters[n];
    }

    public final boolean hideLetter(int n) {
        if (!fixed[n]) {
            letters[n] = '\0';
            return true;
        }
        return false;
    }

    public final int countMissing() {
        missing = 0;
        for (int i = 0; i < letters.length; i++) {
            // Any wrong or empty cell returns -1. Otherwise the count is of the cells that were
            // not revealed.
            if (letters[i] != answer.charAt(i)) return -1;
            else if (!fixed[i]) missing++;
        }
        return missing;
    }

    public final boolean setLetter(int cell, int key) {
        letters[cell] = mapCharacter(key, letters[cell]);
        for (int i = 0; i < letters.length; i++) {
            if (letters[i] == '\0') return false;
        }
        return true;
    }

    private static char mapCharacter(int key, char ch) {
        if (ListView.screenWidth > ListView.screenHeight) return (char) key;
        // In portrait the key must be '0' to '9'. A row of a, b, c would turn an empty cell into
        // a, then a into b, b into c, and c back to a, since the last entry never matches in the
        // loop.
        char[] mapping = TextInput.keyChars[key - '0'];
        for (int i = 0; i < mapping.length - 1; i++) {
            if (ch == mapping[i]) return mapping[i + 1];
        }
        return mapping[0];
    }
}
