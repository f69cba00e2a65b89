package com.mivetix.iride.services.http;

/**
 * Handle returned for every sent request, used to cancel it or check whether it has finished.
 */
public interface RequestAction { 
	/**
	 * Состояние работы запроса во время отправки запроса и ожидании ответа с сервера 
	 */
	public static final int STATE_IN_PROCESS = 0;
	/**
	 * Состояние завершения запроса
	 */
	public static final int STATE_FINISHED = 1;
	/**
	 * Отменить работу запроса<br>
	 * При вызове метода выполняется установка флага
	 */
	public void interruptRequest();

	/**
	 * Остановлен ли запрос
	 * @return состояние отправки запроса
	 */
	public boolean isRequestFinished();
}
