/*
 * Contract for a card that builds its own card entry values.
 */
package kd.fi.gl.formplugin.card;

import kd.bos.entity.datamodel.TableValueSetter;

/**
 * 卡片：生成卡片分录的取值
 */
public interface ICard {

    TableValueSetter createCard();
}
