package sse.ngts.common.plugin.step;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.io.SAXReader;

import sse.ngts.common.plugin.fieldtype.StringField;
import sse.ngts.common.plugin.step.business.MarketStatus;
import sse.ngts.common.plugin.step.business.MktDataFull;
import sse.ngts.common.plugin.step.field.MsgType;

/**
 * Stand-in for the exchange STEP library's parser (outside code that can't be had). parseMessage
 * splits the text on SOH into tag=value fields, asks the MessageFactory for the object of its
 * MsgType (35) and fills it: header tags (8, 9, 34, 35, 49, 52, 56, 347) into getHeader(), all
 * others into the message; a tag given twice keeps its last value. Body length and checksum are
 * not checked, and repeating groups are not built. The dictionary only has to be a readable XML
 * file: this parser takes no layout from it.
 */
public class STEPParser {
	private static final Set<Integer> HEADER_TAGS = new HashSet<Integer>(Arrays.asList(8, 9, 34,
			35, 49, 52, 56, 347));

	private MessageFactory messageFactory = new OwnMessageFactory();

	public STEPParser(String dictionaryPath) throws ConfigError {
		try {
			new SAXReader().read(new File(dictionaryPath));
		} catch (Exception e) {
			throw new ConfigError("STEP dictionary " + dictionaryPath + " can't be read: "
					+ e.getMessage(), e);
		}
	}

	public void setMessageFactory(MessageFactory messageFactory) {
		this.messageFactory = messageFactory;
	}

	public Message parseMessage(String message) throws InvalidMessage, IncorrectTagValue,
			FieldNotFound, IncorrectDataFormat {
		List<StringField> fields = new ArrayList<StringField>();
		String msgType = null;
		for (String part : message.split("\u0001")) {
			int eq = part.indexOf('=');
			int tag;
			try {
				tag = Integer.parseInt(part.substring(0, Math.max(eq, 0)));
			} catch (NumberFormatException e) {
				throw new InvalidMessage("Not a tag=value field: \"" + part + "\"");
			}
			String value = part.substring(eq + 1);
			fields.add(new StringField(tag, value));
			if (tag == MsgType.FIELD) {
				msgType = value;
			}
		}
		if (msgType == null) {
			throw new FieldNotFound(MsgType.FIELD);
		}
		Message msg = messageFactory.create(msgType);
		for (StringField field : fields) {
			if (HEADER_TAGS.contains(field.getTag())) {
				msg.getHeader().setField(field);
			} else {
				msg.setField(field);
			}
		}
		return msg;
	}

	/** The parser's own factory: 35=W gives MktDataFull, 35=h MarketStatus, others a plain Message. */
	private static class OwnMessageFactory implements MessageFactory {
		public Message create(String msgType) {
			if ("W".equals(msgType)) {
				return new MktDataFull();
			}
			if ("h".equals(msgType)) {
				return new MarketStatus();
			}
			return new Message();
		}

		public Group create(String msgType, int correspondingFieldID) {
			return null;
		}
	}
}
