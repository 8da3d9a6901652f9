package o;

/** Request states. */
public interface thing {
	int START = 1, ERROR = 2;
}
