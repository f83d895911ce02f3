/*
 * Eager singleton that builds card entry values by delegating to the card passed in.
 */
package kd.fi.gl.formplugin.card;

import kd.bos.entity.datamodel.TableValueSetter;

/**
 * 卡片工厂：由卡片生成卡片分录的取值
 */
public class CardFactory {

    private static final CardFactory INSTANCE = new CardFactory();

    private CardFactory() {
    }

    public static CardFactory getInstance() {
        return INSTANCE;
    }

    public TableValueSetter createCardInfo(ICard card) {
        // A null card throws NullPointerException here.
        return card.createCard();
    }
}
