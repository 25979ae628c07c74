/*
 * Abstract player whose moves come from a remote peer. Game events become Message objects written
 * as "<turnId>#<contents>", and decodeMessageString turns such text back into messages. Sending,
 * receiving and waiting for the peer's greeting are left to subclasses. setGame must be called
 * before any send method or name formatting, since both read the game.
 */
package org.altarix.android.fanoronafree;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public abstract class RemotePlayer implements IPlayer {

	/**
	 * Null until setGame is called, and the send methods and formatResourceWithName dereference
	 * it.
	 */
	private Game game = null;
	/**
	 * Meant to be filled by subclasses from a received Greeting; name() waits for it through
	 * blockUntilGreeting.
	 */
	protected String cachedName = null;
	
	@Override
	public abstract void cancelTurn();

	protected static class MessageFormatException extends IOException {
		private static final long serialVersionUID = 1L;

		public MessageFormatException(String msg) {
			super(msg);
		}
	}

	abstract protected static class Message {
		private int gameTurnId;

		protected Message(int _gameTurnId) {
			gameTurnId = _gameTurnId;
		}
		
		protected Message(Game game) {
			gameTurnId = game.curTurnId;
		}
		
		abstract public String contentsToString();

		/**
		 * For example, a WonGame with score 3 created at turn 5 becomes "5#won:3".
		 */
		public String toString() {
			return Integer.toString(gameTurnId) + "#" + contentsToString();
		}

		public int getGameTurnId() {
			return gameTurnId;
		}
	}
	
	protected static class TakeTurn extends FixedStringMessage {
		public TakeTurn(Game game) { super(game); }
		public TakeTurn(int gameTurnId) { super(gameTurnId); }

		@Override
		protected String getFixed() { return "take-turn"; }

	}

	protected static class NewGame extends FixedStringMessage {
		public NewGame(Game game) { super(game); }
		public NewGame(int gameTurnId) { super(gameTurnId); }

		@Override
		protected String getFixed() { return "new-game"; }
	}

	protected static class ResumeTurn extends FixedStringMessage {
		public ResumeTurn(Game game) { super(game); }
		public ResumeTurn(int gameTurnId) { super(gameTurnId); }

		@Override
		protected String getFixed() { return "resume-turn"; }
	}

	abstract protected static class FixedStringMessage extends Message {
		protected FixedStringMessage(Game game) { super(game); }
		protected FixedStringMessage(int gameTurnId) { super(gameTurnId); }

		abstract protected String getFixed();

		public String contentsToString() { return getFixed(); }
	}

	protected static class WonGame extends Message {
		private final int score;

		public WonGame(Game game, int _score) {
			super(game);
			score = _score;
		}
		
		public WonGame(int gameTurnId, int _score) {
			super(gameTurnId);		
			score = _score;
		}

		public int getScore() {
			return score;
		}

		public String contentsToString() {
			return "won:" + score;
		}
	}

	protected static class Greeting extends Message {
		private final String name;

		public String getName() {
			return name;
		}

		public Greeting(Game game, String _name) {
			super(game);
			name = _name;
		}

		public Greeting(int gameTurnId, String _name) {
			super(gameTurnId);
			name = _name;
		}

		@Override
		public String contentsToString() {
			// URL encoding keeps '#' and ':' out of the name, so the decoder's split points stay
			// unambiguous. For example, "A:B" becomes "A%3AB".
			return "greeting:" + URLEncoder.encode(name);
		}
	}

	protected static Message decodeMessageString(String msg)
			throws MessageFormatException {
		// The turn id is the text before the first '#', and the keyword runs up to the first ':'
		// after it. Any text after that colon becomes args. For example, "7#take-turn" has no
		// colon, so args stays null.
		int poundPos = msg.indexOf('#');
		if (poundPos < 0)
			throw new MessageFormatException("No #");
		if (poundPos == 0)
			throw new MessageFormatException("No integer before #");

		String gameTurnIdStr = msg.substring(0, poundPos);
		int gameTurnId;
		try {
			gameTurnId = Integer.parseInt(gameTurnIdStr);
		} catch (NumberFormatException nfe) {
			throw new MessageFormatException("Invalid integer before #: "
					+ nfe.getMessage());
		}

		msg = msg.substring(poundPos + 1);
		String args = null;

		int colPos = msg.indexOf(':');
		if (colPos < 0)
			colPos = msg.length();
		else if (colPos == 0)
			throw new MessageFormatException("Contents starts with :");
		else
			args = msg.substring(colPos + 1);

		msg = msg.substring(0, colPos);
		Message message;
		if (msg.equals("take-turn"))
			message = new TakeTurn(gameTurnId);
		else if (msg.equals("new-game"))
			message = new NewGame(gameTurnId);
		else if (msg.equals("resume-turn"))
			message = new ResumeTurn(gameTurnId);
		else if (msg.equals("won")) {
			int score;
			try {
				// A "won" message with no colon leaves args null, and parseInt then throws, which
				// becomes a MessageFormatException.
				score = Integer.parseInt(args);
			} catch (NumberFormatException nfe) {
				throw new MessageFormatException(
						"Score in won: message is not integer: "
								+ nfe.getMessage());
			}
			message = new WonGame(gameTurnId, score);
		} else if (msg.equals("greeting")) {
			String name = URLDecoder.decode(args);
			message = new Greeting(gameTurnId, name);
		} else
			throw new MessageFormatException("Invalid message contents: " + msg);

		return message;
	}
	
	public void takeTurn(int turnId) {
		// The message takes its turn id from the game's current turn.
		sendMessage(new TakeTurn(game));
	}
	
	public void newGame() {
		sendMessage(new NewGame(game));
	}
	
	public void resumeTurn(int turnId) {
		sendMessage(new ResumeTurn(game));
	}
	
	public void won(int score) {
		sendMessage(new WonGame(game, score));		
	}
	
	abstract protected void sendMessage(Message message);
	
	/**
	 * @return the resource ID for the "you won" notification, formatted with the player's name.
	 */
	abstract protected int youWonResourceId();
	abstract protected int yourTurnResourceId();
	
	public String name() {
		// May block until the peer's greeting has arrived.
		blockUntilGreeting();
		return cachedName;
	}
	
	private String formatResourceWithName(int resourceId) {
		Context context = game.getContext();
		// The remote player's name is passed as the format argument, so this call can also block
		// in name().
		return context.getResources().getString(resourceId, name());
	}
	
	public String youWon() {
		return formatResourceWithName(youWonResourceId());
	}
	
	public String yourTurn() {
		return formatResourceWithName(yourTurnResourceId());
	}
	
	abstract protected void blockUntilGreeting();
	
	@Override
	public boolean isHuman() {
		return true;
	}

	@Override
	public abstract int getKind();

	@Override
	public abstract void loadState(Bundle map);

	public abstract void saveState(Bundle map);
	
	@Override
	public void setGame(Game _game) {
		game = _game;
	}
	
	abstract protected void onMessage(Message message);
}
